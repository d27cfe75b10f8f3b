// Stand-in for Flutter's io.flutter.util.ViewUtils: a visitor over views and the type test it runs.
package io.flutter.util

import android.view.View

object ViewUtils {
    interface ViewVisitor {
        fun run(view: View): Boolean
    }

    /** Whether [view] is an instance of any of [types]. */
    @JvmStatic
    fun b(types: Array<Class<*>>, view: View): Boolean = types.any { it.isInstance(view) }
}
