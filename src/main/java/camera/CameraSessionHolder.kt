package camera

/** Carries a session to release to the thread that releases it. */
class CameraSessionHolder(val session: CaptureSession)
