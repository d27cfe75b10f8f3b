package tasks

import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.SessionConfigurator

/** Runs the work of [kind] on [target] and completes [completer] when it is done. */
class BoundRunnable(
    private val kind: Int,
    private val target: Any,
    private val completer: CallbackToFutureAdapter.Completer<Any?>
) : Runnable {
    override fun run() {
        if (kind != 8) throw IllegalArgumentException("Unknown task kind $kind")
        (target as SessionConfigurator).applyPendingConfig()
        completer.set(null)
    }
}
