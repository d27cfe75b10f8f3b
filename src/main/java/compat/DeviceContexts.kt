package compat

import android.content.Context

/** Device ids of contexts; API 34+, callers check the level. */
object DeviceContexts {
    fun getDeviceId(context: Context): Int = context.deviceId

    fun createDeviceContext(context: Context, deviceId: Int): Context =
        context.createDeviceContext(deviceId)
}
