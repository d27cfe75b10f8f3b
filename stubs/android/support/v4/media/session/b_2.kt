// Stand-in for the obfuscated android.support.v4.media.session.b_2: the trace-label and
// font-file helpers of the emoji font loading.
package android.support.v4.media.session

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class b_2 {
    companion object {
        // Trace section names longer than 127 characters are rejected.
        @JvmStatic
        fun x(label: String): String = label.take(127)

        // Maps the whole file behind [uri] read-only; null when it cannot be opened as a file.
        @JvmStatic
        fun q(context: Context, uri: Uri): MappedByteBuffer? = try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                (stream as? FileInputStream)?.channel?.let { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
            }
        } catch (e: IOException) {
            null
        }
    }
}
