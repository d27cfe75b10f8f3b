package synchronization

/** Work that runs while the store's database lock is held. */
fun interface CriticalSection {
    fun runInTransaction(): Any?
}
