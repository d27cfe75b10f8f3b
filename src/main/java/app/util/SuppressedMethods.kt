/*
 * Scans Throwable's public methods once, when the object is initialized, for `addSuppressed`
 * taking a single Throwable and exposes it for reflective calls.
 */
package app.util

import java.lang.reflect.Method
import java.util.Arrays

// Reflective lookup of Throwable.addSuppressed(Throwable); null when the runtime does not provide it.
object SuppressedMethods {
    @JvmField
    val addSuppressedMethod: Method?

    init {
        val methods: Array<Method> = Throwable::class.java.methods
        var suppressedMethod: Method? = null
        for (method in methods) {
            // The parameter check rejects overloads, and the first match found wins.
            if (method.name == "addSuppressed"
                && Arrays.equals(method.parameterTypes, arrayOf<Class<*>>(Throwable::class.java))
            ) {
                suppressedMethod = method
                break
            }
        }
        // Stays null if no matching method was found.
        addSuppressedMethod = suppressedMethod
        var getSuppressedMethod: Method? = null
        for (method in methods) {
            if (method.name == "getSuppressed") {
                getSuppressedMethod = method
                break
            }
        }
    }
}
