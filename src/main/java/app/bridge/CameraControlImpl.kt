package app.bridge

import android.hardware.camera2.TotalCaptureResult
import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

/** The camera's controls as capture steps use them; executor is the camera thread. */
class CameraControlImpl(
    val executor: Executor,
    val focusControl: FocusControl,
    val postCaptureCallback: PostCaptureCallback,
) {
    /** Runs the AE precapture sequence, then completes the completer. */
    fun interface FocusControl {
        fun triggerAePrecapture(completer: CallbackToFutureAdapter.Completer<Any?>?)
    }

    fun interface PostCaptureCallback {
        fun onPostCapture()
    }

    private val resultListeners = CopyOnWriteArraySet<ResultListener>()

    fun addResultListener(listener: ResultListener) {
        resultListeners.add(listener)
    }

    fun removeResultListener(listener: ResultListener) {
        resultListeners.remove(listener)
    }

    /** The capture session's result of each frame. */
    fun onCaptureResult(result: TotalCaptureResult) {
        resultListeners.forEach { it.onCaptureResult(result) }
    }
}
