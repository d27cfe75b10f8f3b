package work

/** A unit of queued work. */
class WorkItem(private val work: Runnable) {
    fun execute() {
        work.run()
    }
}
