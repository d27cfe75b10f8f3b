package app.bridge

/** The step that runs after a still capture. */
class PostCaptureTask(val control: CameraControlImpl)
