package app.bridge

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.core.CaptureCallback
import capture.CaptureException

/** Ends a still capture's future with the request's outcome; 0 is the only kind in use. */
class CompleterCallback(kind: Int, private val completer: CallbackToFutureAdapter.Completer<Any?>) :
    CaptureCallback() {
    override fun onCaptureCompleted() {
        completer.set(null)
    }

    override fun onCaptureFailed(exception: CaptureException) {
        completer.setException(exception)
    }
}
