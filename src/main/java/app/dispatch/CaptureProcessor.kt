package app.dispatch

import core.ImageProxy
import processing.OutputMap

/** Pipeline node that hands each captured frame, or its failure, to the current request. */
class CaptureProcessor {
    var currentRequest: CaptureRequest? = null
    var pendingOutputs: OutputMap? = null

    // A frame with no request in flight has no owner, so it is released at once.
    fun processImage(image: ImageProxy) {
        val request = currentRequest ?: return image.close()
        request.image = image
        request.state.completed = true
    }

    // An error for another request than the current one is stale and dropped.
    fun reportError(error: CaptureError) {
        val request = currentRequest ?: return
        if (request.requestId == error.requestId) {
            request.error = error
        }
    }
}
