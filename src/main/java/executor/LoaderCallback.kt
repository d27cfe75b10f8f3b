package executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The background thread that loaders fetch on. */
object LoaderCallback {
    // A daemon thread, so a pending fetch never keeps the process alive.
    private val executor by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "loader").apply { isDaemon = true } }
    }

    fun defaultExecutor(): Executor = executor
}
