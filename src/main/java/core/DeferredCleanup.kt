package core

import java.util.concurrent.atomic.AtomicBoolean

/** Closes a resource later, once only. */
class DeferredCleanup(private val resource: AutoCloseable) {
    private val done = AtomicBoolean()

    fun execute() {
        if (done.compareAndSet(false, true)) resource.close()
    }
}
