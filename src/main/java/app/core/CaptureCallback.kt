package app.core

import capture.CaptureException

/** Told how a submitted capture request ended; a cancelled request counts as failed. */
abstract class CaptureCallback {
    abstract fun onCaptureCompleted()
    abstract fun onCaptureFailed(exception: CaptureException)
}
