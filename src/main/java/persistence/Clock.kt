package persistence

/** The wall clock that the store stamps and ages events with, in milliseconds. */
fun interface Clock {
    fun now(): Long
}
