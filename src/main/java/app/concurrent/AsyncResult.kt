package app.concurrent

import com.google.common.util.concurrent.ListenableFuture

/** The future outcome of a camera or transport step. */
interface AsyncResult : ListenableFuture<Any?>
