package app.dispatch

import androidx.concurrent.futures.CallbackToFutureAdapter

/** Runs the work of [kind] on [target] and completes [completer] with its outcome. */
class BoundTask(
    private val kind: Int,
    private val target: Any,
    private val completer: CallbackToFutureAdapter.Completer<Any?>
) : Runnable {
    override fun run() {
        if (kind != 21) throw IllegalArgumentException("Unknown task kind $kind")
        try {
            completer.set((target as FetchTask).fetch())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
