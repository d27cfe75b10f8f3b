// Stand-in for the obfuscated androidx.activity.q_2, the "report fully drawn" job of an activity:
// it reports once no reporter is pending, then runs the waiting callbacks.
package androidx.activity

class q_2(private val reportFullyDrawn: () -> Unit) {
    val lock = Any()
    var reporterCount = 0
    var reportPosted = false
    var reportedFullyDrawn = false
        private set
    val callbacks: MutableList<() -> Unit> = ArrayList()

    companion object {
        @JvmStatic
        fun a(q: q_2) {
            synchronized(q.lock) {
                q.reportPosted = false
                if (q.reporterCount == 0 && !q.reportedFullyDrawn) {
                    q.reportFullyDrawn()
                    q.reportedFullyDrawn = true
                    q.callbacks.forEach { it() }
                    q.callbacks.clear()
                }
            }
        }
    }
}
