package core

import java.util.concurrent.atomic.AtomicBoolean

/** Work put off until later; it runs at most once. */
class DeferredAction(private val action: Runnable) {
    private val done = AtomicBoolean()

    fun execute() {
        if (done.compareAndSet(false, true)) action.run()
    }
}
