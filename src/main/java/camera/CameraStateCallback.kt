package camera

import android.hardware.camera2.CameraDevice
import app.dispatch.RunnableDispatcher

/** Follows the controller's camera device, and schedules a reopen after the camera fails. */
class CameraStateCallback(val controller: CameraController) : CameraDevice.StateCallback() {
    var pendingReopen: ScheduledReopen? = null
        private set

    // A camera that another client holds is taken back by force rather than waited for.
    fun shouldRetry(): Boolean =
        controller.errorCode == ERROR_CAMERA_IN_USE || controller.errorCode == ERROR_MAX_CAMERAS_IN_USE

    fun onError() {
        val reopen = ScheduledReopen(this)
        pendingReopen = reopen
        controller.handler.postDelayed(RunnableDispatcher(reopen, 24), REOPEN_DELAY_MS)
    }

    override fun onOpened(camera: CameraDevice) {
        controller.device = camera
        controller.errorCode = 0
        controller.state = StateNames.OPENED
    }

    override fun onClosed(camera: CameraDevice) {
        if (controller.state == StateNames.CLOSING || controller.state == StateNames.RELEASING) {
            controller.finishClose()
        }
    }

    override fun onDisconnected(camera: CameraDevice) = onError(camera, ERROR_CAMERA_DEVICE)

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        controller.device = null
        controller.errorCode = error
        controller.state = StateNames.REOPENING
        onError()
    }

    private companion object {
        const val REOPEN_DELAY_MS = 700L
    }
}
