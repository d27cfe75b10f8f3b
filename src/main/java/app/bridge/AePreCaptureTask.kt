package app.bridge

/** The AE precapture step of a still capture; state lets later steps undo the trigger. */
class AePreCaptureTask(val control: CameraControlImpl) {
    val state = State()

    class State {
        var precaptureTriggered = false
    }
}
