// Stand-in for the obfuscated com.google.firebase.remoteconfig.internal.c_2, used here as a timeout
// resolver (kind 3): it forwards future's outcome, or null once timeoutMillis have passed; then
// future is cancelled, so that its own listeners (e.g. removing a result listener) still run.
package com.google.firebase.remoteconfig.internal

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class c_2(
    kind: Int,
    private val timeoutMillis: Long,
    private val future: ListenableFuture<*>,
    private val scheduler: ScheduledExecutorService,
) : CallbackToFutureAdapter.Resolver<Any?> {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val timeout = Runnable {
            completer.set(null)
            future.cancel(false)
        }
        val timer = scheduler.schedule(timeout, timeoutMillis, TimeUnit.MILLISECONDS)
        future.addListener({
            timer.cancel(false)
            try {
                completer.set(future.get())
            } catch (e: ExecutionException) {
                completer.setException(e.cause ?: e)
            } catch (e: CancellationException) {
                completer.setCancelled()
            }
        }, Runnable::run)
        return "timeout[$timeoutMillis ms]"
    }
}
