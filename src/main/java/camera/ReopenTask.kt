package camera

/** Retries opening a camera that was waiting for its availability. */
class ReopenTask(val controller: CameraController)
