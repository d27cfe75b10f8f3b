// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments, as
// the Dart side sent them.
package io.flutter.plugin.common

import org.json.JSONObject

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    // The cast is unchecked: a value of another type fails where the caller uses it.
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> arguments.opt(key) as T?
        else -> throw ClassCastException()
    }
}
