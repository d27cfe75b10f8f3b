package core

/** A camera frame, as the capture pipeline names it. */
typealias ImageProxy = app.util2.CameraImage
