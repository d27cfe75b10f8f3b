package logging

import android.util.Log

/** Debug logging that is skipped unless the tag is loggable at DEBUG. */
object Logs {
    fun isDebugEnabled(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)

    fun debug(tag: String, message: String? = null) {
        if (isDebugEnabled(tag)) {
            Log.d(tag, message.orEmpty())
        }
    }
}
