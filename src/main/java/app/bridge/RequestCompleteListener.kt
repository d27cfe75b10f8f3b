package app.bridge

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.core.CaptureCallback
import capture.CaptureException

/** Completes its completer when the request it is attached to ends. */
class RequestCompleteListener : CaptureCallback() {
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null

    override fun onCaptureCompleted() {
        completer?.set(null)
    }

    override fun onCaptureFailed(exception: CaptureException) {
        completer?.setException(exception)
    }
}
