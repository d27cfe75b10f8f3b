// Stand-in for Crashlytics' SessionReportingCoordinator: whether a report task succeeded.
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task

class SessionReportingCoordinator {
    companion object {
        @JvmStatic
        fun b(coordinator: SessionReportingCoordinator, task: Task<Any?>): Boolean = task.isSuccessful
    }
}
