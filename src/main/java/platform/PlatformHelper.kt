/*
 * Throws IllegalStateException unless the caller's looper is the main looper.
 */
package platform

import android.os.Looper

object PlatformHelper {
    @JvmStatic
    fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Not in application's main thread")
    }
}
