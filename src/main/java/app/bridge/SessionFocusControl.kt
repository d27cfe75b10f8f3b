/*
 * Sends one AE precapture trigger on a capture session and reports how it ended to a future's
 * completer. The builder is shared with later requests, so START is set only for the one built
 * request and reset to IDLE before submitting. The session then calls back on the handler, setting
 * the completer on completion or failing it on failure.
 */
package app.bridge

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import androidx.concurrent.futures.CallbackToFutureAdapter
import capture.CaptureException

/** Runs AE precapture as one trigger request on the camera's capture session. */
class SessionFocusControl(
    private val session: CameraCaptureSession,
    private val request: CaptureRequest.Builder,
    private val handler: Handler,
) : CameraControlImpl.FocusControl {
    override fun triggerAePrecapture(completer: CallbackToFutureAdapter.Completer<Any?>?) {
        request.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
        val trigger = request.build()
        // Later requests from the same builder must not start the sequence again.
        request.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
        session.capture(trigger, object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                completer?.set(null)
            }

            override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                // The platform's failure reason code goes into the message; with a null completer
                // the outcome is dropped, since nobody waits.
                completer?.setException(CaptureException("AE precapture failed (${failure.reason})", null))
            }
        }, handler)
    }
}
