package app.dispatch

import app.util2.CameraImage

/** One still capture in flight, which ends with an [image] or an [error]. */
class CaptureRequest(val requestId: Int) {
    class State {
        var completed = false
        var aborted = false
    }

    val state = State()
    var image: CameraImage? = null
    var error: CaptureError? = null
}
