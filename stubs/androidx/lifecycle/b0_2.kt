// Stand-in for the obfuscated androidx.lifecycle.b0_2, the Observer of a LiveData: d receives
// each new value.
package androidx.lifecycle

interface b0_2 {
    fun d(value: Any?)
}
