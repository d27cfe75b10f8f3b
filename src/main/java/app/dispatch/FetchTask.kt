package app.dispatch

import java.util.concurrent.Callable

/** A fetch that runs on a loader thread; [fetch] gives its result. */
class FetchTask(private val source: Callable<Any?>) {
    fun fetch(): Any? = source.call()
}
