package scheduling

import transport.TransportContext

/**
 * Keeps the next upload attempt of each transport context. A context already waiting keeps its
 * attempt unless the schedule is forced.
 */
class WorkScheduler {
    val scheduled = LinkedHashMap<TransportContext, Int>()

    fun schedule(context: TransportContext, attemptNumber: Int, force: Boolean) {
        synchronized(scheduled) {
            if (force || context !in scheduled) {
                scheduled[context] = attemptNumber
            }
        }
    }
}
