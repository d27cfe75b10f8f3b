// Stand-in for the obfuscated androidx.concurrent.futures.k_2: a handle on a future's completer;
// b sets its value and d its failure.
package androidx.concurrent.futures

class k_2(private val completer: CallbackToFutureAdapter.Completer<Any?>) {
    fun b(value: Any?): Boolean = completer.set(value)
    fun d(t: Throwable): Boolean = completer.setException(t)
}
