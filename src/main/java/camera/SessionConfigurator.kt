package camera

import java.util.concurrent.Executor

/** Applies session configs to the camera session, on the camera's [executor]. */
class SessionConfigurator(val executor: Executor) {
    var pendingConfig: Any? = null
    var appliedConfig: Any? = null
        private set

    fun applyPendingConfig() {
        appliedConfig = pendingConfig
    }
}
