// Stand-in for FirebaseRemoteConfig: the continuation that answers with an earlier task's result.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

object FirebaseRemoteConfig {
    @JvmStatic
    fun e(captured: Task<Any?>, done: Task<Any?>): Any? = captured.result
}
