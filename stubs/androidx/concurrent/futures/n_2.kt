// Stand-in for the obfuscated androidx.concurrent.futures.n_2, a future that its owner resolves.
package androidx.concurrent.futures

class n_2 : AbstractResolvableFuture<Any?>() {
    public override fun set(value: Any?): Boolean = super.set(value)
}
