package camera

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log

/**
 * Opens and closes one camera of the host's [CameraManager]. Callbacks arrive on [handler], and
 * the camera counts as available only once the manager has reported it so.
 */
class CameraController(private val cameraManager: CameraManager, val cameraId: String, val handler: Handler) {
    var state = StateNames.INITIALIZED
        internal set
    var configAndCloseRunning = false
    var configAndClosePending = false
    var errorCode = 0
        internal set
    var device: CameraDevice? = null
        internal set
    val stateCallback = CameraStateCallback(this)

    // Sessions released but whose close the camera has not confirmed yet.
    val releasedSessions: MutableSet<CaptureSession> = LinkedHashSet()

    @Volatile
    private var cameraAvailable = false

    init {
        cameraManager.registerAvailabilityCallback(object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(id: String) {
                if (id == cameraId) cameraAvailable = true
            }

            override fun onCameraUnavailable(id: String) {
                if (id == cameraId) cameraAvailable = false
            }
        }, handler)
    }

    fun debugLog(msg: String) {
        Log.d(TAG, "{Camera@$cameraId} $msg")
    }

    // An unavailable camera waits in PENDING_OPEN until it is tried again.
    fun tryOpen(fromReopen: Boolean) {
        if (cameraAvailable) {
            tryForceOpen(fromReopen)
        } else {
            debugLog("No camera available, waiting to open")
            state = StateNames.PENDING_OPEN
        }
    }

    // Opens even an unavailable camera, which takes it from the client that holds it.
    fun tryForceOpen(fromReopen: Boolean) {
        debugLog(if (fromReopen) "Reopening camera" else "Opening camera")
        state = StateNames.OPENING
        cameraManager.openCamera(cameraId, stateCallback, handler)
    }

    // Closing the device also closes its sessions; the device confirms with onClosed.
    fun closeInternal() {
        debugLog("Closing camera")
        stateCallback.pendingReopen?.cancel()
        state = StateNames.CLOSING
        device?.close()
    }

    fun finishClose() {
        device = null
        state = if (state == StateNames.RELEASING) StateNames.RELEASED else StateNames.INITIALIZED
    }

    companion object {
        private const val TAG = "CameraController"

        @JvmStatic
        fun describeError(code: Int): String = when (code) {
            0 -> "ERROR_NONE"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "ERROR_CAMERA_IN_USE"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "ERROR_MAX_CAMERAS_IN_USE"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "ERROR_CAMERA_DISABLED"
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "ERROR_CAMERA_DEVICE"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "ERROR_CAMERA_SERVICE"
            else -> "UNKNOWN ERROR"
        }
    }
}
