package typeface

import android.content.Context
import android.graphics.Typeface
import emoji.FontInfo
import java.io.FileInputStream
import java.io.IOException

/** Builds typefaces from the font files that a font provider returned. */
class TypefaceImpl {
    // Null when the file cannot be opened or holds no usable font.
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? = try {
        context.contentResolver.openInputStream(fonts[0].uri)?.use { stream ->
            (stream as? FileInputStream)?.let { Typeface.Builder(it.fd).build() }?.let { Typeface.create(it, style) }
        }
    } catch (e: IOException) {
        null
    }
}
