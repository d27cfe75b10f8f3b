/*
 * Runs deferred camera steps: detaching a result listener, triggering AE precapture, or releasing
 * audio input and then completing its waiter.
 */
package app.tasks

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.audio.AudioSource
import app.bridge.CameraControlImpl
import app.bridge.PrecaptureTrigger
import app.bridge.ResultListener

/** One deferred camera step; kind says what target and arg are. */
class DispatchRunnable(private val kind: Int, private val target: Any, private val arg: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any other kind does nothing; a target or arg of the wrong type fails with
        // ClassCastException.
        when (kind) {
            14 -> (target as CameraControlImpl).removeResultListener(arg as ResultListener)
            15 -> (target as PrecaptureTrigger).control.focusControl
                .triggerAePrecapture(arg as CallbackToFutureAdapter.Completer<Any?>)
            // The completer is set only after release returns, so its future means the audio input
            // is gone.
            25 -> {
                (target as AudioSource).release()
                (arg as CallbackToFutureAdapter.Completer<Any?>).set(null)
            }
        }
    }
}
