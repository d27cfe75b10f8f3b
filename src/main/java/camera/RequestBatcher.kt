package camera

/** Collects capture requests and hands them on as one burst to [sendBurst]. */
class RequestBatcher(private val sendBurst: (List<Any>) -> Unit) {
    val lock = Any()
    val pending: MutableList<Any> = ArrayList()

    // The caller may reuse its list right after, so the burst gets a copy.
    fun submit(requests: List<Any>) {
        sendBurst(ArrayList(requests))
    }
}
