package app.concurrent

import com.google.common.util.concurrent.ListenableFuture

/** An AsyncResult that is the given future. */
class ListenableAsyncResult(future: ListenableFuture<Any?>) : AsyncResult, ListenableFuture<Any?> by future
