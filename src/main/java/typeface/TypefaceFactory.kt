/*
 * Holds one shared TypefaceImpl, created when the object is first used.
 */
package typeface

object TypefaceFactory {
    @JvmStatic
    val impl = TypefaceImpl()
}
