package app.adapters

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.concurrent.AsyncResult
import app.concurrent.ListenableAsyncResult

object FutureAdapters {
    /** A future that the resolver completes through the completer it is handed. */
    fun toFuture(resolver: CallbackToFutureAdapter.Resolver<Any?>): AsyncResult =
        ListenableAsyncResult(CallbackToFutureAdapter.getFuture(resolver))
}
