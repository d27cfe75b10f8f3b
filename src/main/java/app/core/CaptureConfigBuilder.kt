package app.core

/** Collects what a capture request carries; the session tells captureCallbacks how it ended. */
class CaptureConfigBuilder {
    val captureCallbacks = mutableListOf<CaptureCallback>()

    fun addCaptureCallback(cb: CaptureCallback) {
        captureCallbacks.add(cb)
    }
}
