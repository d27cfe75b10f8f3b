// Stand-in for FlutterFirebaseCorePlugin: replies to Dart with the outcome of a finished task.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task

object FlutterFirebaseCorePlugin {
    @JvmStatic
    fun h(result: GeneratedAndroidFirebaseCore.VoidResult, task: Task<Any?>) {
        if (task.isSuccessful) result.success() else result.error(task.exception!!)
    }

    @JvmStatic
    fun o(result: GeneratedAndroidFirebaseCore.Result, task: Task<Any?>) {
        if (task.isSuccessful) result.success(task.result) else result.error(task.exception!!)
    }
}
