package processing

import androidx.concurrent.futures.CallbackToFutureAdapter

/** A surface output whose close future completes, with null, when it is closed. */
class SurfaceOutputHandle {
    var closeCompleter: CallbackToFutureAdapter.Completer<Any?>? = null
    var closed = false
        private set

    fun close() {
        if (closed) return
        closed = true
        closeCompleter?.set(null)
    }
}
