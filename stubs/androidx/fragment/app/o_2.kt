// Stand-in for the obfuscated androidx.fragment.app.o_2: a function from one step's outcome to the
// next step's future.
package androidx.fragment.app

fun interface o_2 {
    fun invoke(input: Any?): Any?
}
