package camera

import android.hardware.camera2.CameraDevice

/** The callback for an empty list of callbacks: every event is ignored. */
class EmptyStateCallback : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {}

    override fun onDisconnected(camera: CameraDevice) {}

    override fun onError(camera: CameraDevice, error: Int) {}
}
