/*
 * Throws IllegalStateException with the given message when a required condition is false.
 */
package base

object Preconditions {
    @JvmStatic
    fun checkState(condition: Boolean, message: String?) {
        if (!condition) throw IllegalStateException(message)
    }
}
