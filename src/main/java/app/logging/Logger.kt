/*
 * Writes warning messages to Android's log under the caller's tag.
 */
package app.logging

import android.util.Log

object Logger {
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
