package camera

/** Closes an opened camera that nobody configured in time. */
class CloseTimeoutTask(val controller: CameraController)
