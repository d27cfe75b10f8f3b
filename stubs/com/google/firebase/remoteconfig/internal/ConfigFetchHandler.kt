// Stand-in for Remote Config's ConfigFetchHandler: a fetch response and the task that carries it.
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ConfigFetchHandler {
    class FetchResponse

    @JvmStatic
    fun b(response: FetchResponse, container: ConfigContainer): Task<*> = Tasks.forResult(response)
}
