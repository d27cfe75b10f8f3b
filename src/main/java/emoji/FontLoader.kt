// FontsContract is deprecated in favour of the androidx copy, which this app does not ship.
@file:Suppress("DEPRECATION")

package emoji

import android.content.Context
import android.provider.FontRequest
import android.provider.FontsContract

/** Loads the emoji font that [fontRequestHelper] finds, and reports it to [callback] once. */
class FontLoader(val context: Context, val fontRequestHelper: FontRequestHelper, callback: LoadCallback) {
    val lock = Any()
    var callback: LoadCallback? = callback

    /** Asks a font provider for the font files of a request. */
    fun interface FontRequestHelper {
        fun fetchFonts(context: Context): List<FontInfo>

        companion object {
            // The system's font provider protocol.
            fun of(request: FontRequest) = FontRequestHelper { context ->
                val result = FontsContract.fetchFonts(context, null, request)
                if (result.statusCode != FontsContract.FontFamilyResult.STATUS_OK) {
                    throw RuntimeException("fetchFonts failed (${result.statusCode})")
                }
                result.fonts.map { FontInfo(it.uri, it.resultCode) }
            }
        }
    }

    fun fetchFont(): FontInfo =
        fontRequestHelper.fetchFonts(context).firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")

    // The result is delivered once; after that the callback is dropped.
    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
