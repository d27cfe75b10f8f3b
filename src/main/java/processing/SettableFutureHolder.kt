package processing

import androidx.concurrent.futures.CallbackToFutureAdapter

/** Keeps the completer of a future that its owner completes later. */
class SettableFutureHolder {
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}
