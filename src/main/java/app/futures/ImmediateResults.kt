package app.futures

import app.adapters.FutureAdapters
import app.concurrent.AsyncResult

object ImmediateResults {
    /** Already done with null, for steps that have nothing to wait for. */
    val NONE: AsyncResult = FutureAdapters.toFuture { completer -> completer.set(null); "none" }
}
