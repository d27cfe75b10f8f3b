package tracing

import android.os.Trace

object TraceHelper {
    /** Whether tracing is on; reading it changes nothing. */
    @JvmStatic
    val state: Boolean
        get() = Trace.isEnabled()
}
