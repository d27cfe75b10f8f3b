/*
 * Lets several state callbacks share one camera device: each event is forwarded synchronously on
 * the thread that delivers it.
 */
package camera

import android.hardware.camera2.CameraDevice

/** Passes every camera event to each of [callbacks], in list order. */
class CombinedStateCallback(private val callbacks: List<CameraDevice.StateCallback>) :
    CameraDevice.StateCallback() {
    /**
     * An exception thrown by one callback stops delivery to the callbacks after it.
     */
    override fun onOpened(camera: CameraDevice) = callbacks.forEach { it.onOpened(camera) }

    override fun onClosed(camera: CameraDevice) = callbacks.forEach { it.onClosed(camera) }

    override fun onDisconnected(camera: CameraDevice) = callbacks.forEach { it.onDisconnected(camera) }

    override fun onError(camera: CameraDevice, error: Int) = callbacks.forEach { it.onError(camera, error) }
}
