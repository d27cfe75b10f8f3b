// Stand-in for the obfuscated androidx.lifecycle.f0_2, a process lifecycle owner: counts of
// started (L) and resumed (M) activities, whether pause (N) and stop (O) were sent, and its
// registry (Q).
package androidx.lifecycle

class f0_2 {
    @JvmField var L = 0
    @JvmField var M = 0
    @JvmField var N = false
    @JvmField var O = false
    @JvmField val Q = Registry()

    /** Hands each lifecycle event to the observers. */
    class Registry {
        val observers: MutableList<(Lifecycle.Event) -> Unit> = ArrayList()

        fun e(event: Lifecycle.Event) {
            observers.forEach { it(event) }
        }
    }
}
