package app.bridge

import android.hardware.camera2.TotalCaptureResult
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.adapters.FutureAdapters
import app.checks.ResultChecker
import app.concurrent.AsyncResult

/** Waits for the first capture result that passes the checker; future yields that result. */
class ResultListener(private val checker: ResultChecker) {
    // Declared before future: building future stores the completer here, and an initializer
    // below it would wipe that again.
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
    val future: AsyncResult = FutureAdapters.toFuture(DispatchHandler(this, DispatchHandler.KIND_WAIT_FOR_3A))

    /** True when the result passed and completed the future. */
    fun onCaptureResult(result: TotalCaptureResult): Boolean {
        if (!checker.check(result)) return false
        completer?.set(result)
        return true
    }
}
