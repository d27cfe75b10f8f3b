package app.checks

import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/** A test on capture results that a capture step waits for; kind 4 is "3A has converged". */
class ResultChecker(private val kind: Int) {
    fun check(result: TotalCaptureResult): Boolean {
        check(kind == 4) { "Unknown result check $kind" }
        val af = result.get(CaptureResult.CONTROL_AF_STATE)
        // AE: converged, locked or flash required; AWB: converged or locked; AF: not scanning.
        return result.get(CaptureResult.CONTROL_AE_STATE) in
            CaptureResult.CONTROL_AE_STATE_CONVERGED..CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED &&
            result.get(CaptureResult.CONTROL_AWB_STATE) in
            CaptureResult.CONTROL_AWB_STATE_CONVERGED..CaptureResult.CONTROL_AWB_STATE_LOCKED &&
            af != null && af != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && af != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
    }
}
