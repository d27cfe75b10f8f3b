package camera

import android.hardware.camera2.CameraCaptureSession

/**
 * A capture session of the controller's camera, and the callback it was created with. Once
 * released, it stays in [CameraController.releasedSessions] until the camera confirms the close.
 */
class CaptureSession(private val controller: CameraController) : CameraCaptureSession.StateCallback(), SessionCallback {
    private var session: CameraCaptureSession? = null
    var released = false
        private set

    fun release() {
        if (released) return
        released = true
        controller.releasedSessions.add(this)
        session?.close()
    }

    override fun onConfigured(session: CameraCaptureSession) {
        this.session = session
        // Released before the camera finished configuring it.
        if (released) session.close()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        controller.releasedSessions.remove(this)
    }

    override fun onClosed(session: CameraCaptureSession) = onClosed(this)

    // The close is confirmed, whether by the camera or by the session's owner.
    override fun onClosed(session: SessionCallback) {
        controller.releasedSessions.remove(this)
    }
}
