// Stand-in for the Pigeon-generated GeneratedAndroidFirebaseCore: the two reply callbacks.
package io.flutter.plugins.firebase.core

class GeneratedAndroidFirebaseCore {
    interface VoidResult {
        fun success()
        fun error(error: Throwable)
    }

    interface Result {
        fun success(result: Any?)
        fun error(error: Throwable)
    }
}
