package com.simpliedtech.attendance

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the app and calls its channel as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun callFromDart(method: String, arguments: Any?): String {
        val answers = mutableListOf<String>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answers += "$errorCode $errorMessage $errorDetails"
            }
            override fun notImplemented() { answers += "notImplemented" }
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("installer", MethodCall(method, arguments), result)
        return answers.single()
    }

    @Test
    fun installApkCommitsTheApkToAnInstallerSession() {
        val apk = File.createTempFile("app", ".apk").apply { deleteOnExit(); writeText("PK") }
        assertEquals("success true", callFromDart("installApk", mapOf("filePath" to apk.path)))
        // Once committed, the session sends its status to MainActivity.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun badCallsAreAnswered() {
        assertEquals("INVALID_ARGUMENT File path is null null", callFromDart("installApk", mapOf<String, Any>()))
        assertTrue(callFromDart("installApk", mapOf("filePath" to "/no/such.apk")).startsWith("INSTALL_ERROR "))
        assertEquals("notImplemented", callFromDart("foo", null))
    }
}
