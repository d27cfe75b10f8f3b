package platform

import android.os.Build

/** The running API level, or null when it is unknown. */
object Version {
    // A var, so the level can be overridden where the real one does not apply.
    @JvmField
    var SDK_INT: Int? = Build.VERSION.SDK_INT
}
