package app.futures

import app.concurrent.AsyncResult

/** Turns the outcome of one step into the future of the next. */
interface FutureTransform {
    fun apply(input: Any?): AsyncResult?
}
