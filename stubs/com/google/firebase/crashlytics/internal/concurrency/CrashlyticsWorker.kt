// Stand-in for Crashlytics' CrashlyticsWorker: the continuations its task chain runs.
package com.google.firebase.crashlytics.internal.concurrency

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object CrashlyticsWorker {
    @JvmStatic
    fun d(runnable: Runnable, task: Task<Any?>): Any? {
        runnable.run()
        return null
    }

    /** Runs [continuation] on a successful result; a failure or cancellation passes through. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun e(continuation: SuccessContinuation<*, *>, task: Task<Any?>): Task<*> = when {
        task.isSuccessful -> (continuation as SuccessContinuation<Any?, *>).then(task.result)
        task.exception != null -> Tasks.forException<Any?>(task.exception!!)
        else -> Tasks.forCanceled<Any?>()
    }
}
