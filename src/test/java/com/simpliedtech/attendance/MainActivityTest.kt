/*
 * Robolectric builds and starts MainActivity, then the test sends method calls on the "installer"
 * channel through the engine's messenger, as the Dart side would, and checks each reply. The
 * helper call() folds whichever Result callback fires into one string, so success, error and
 * notImplemented answers compare as plain text.
 */
package com.simpliedtech.attendance

import io.flutter.plugin.common.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the app and calls its channel as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The messenger hands the call straight to the handler, so answer is filled before return only
     * when the handler replies synchronously; a later reply would leave it empty.
     */
    private fun call(method: String, arguments: Any?): String {
        var answer = ""
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("installer", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer += "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer += "$errorCode $errorMessage $errorDetails" }
            override fun notImplemented() { answer += "notImplemented" }
        })
        return answer
    }

    @Test
    fun installApkCallsAreAnswered() {
        val apk = File.createTempFile("app", ".apk").apply { deleteOnExit(); writeText("PK") }
        assertEquals("success true", call("installApk", mapOf("filePath" to apk.path)))
        // The committed session reports back to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("INVALID_ARGUMENT File path is null null", call("installApk", mapOf<String, Any>()))
        // Only the text before the first space, the error code, is compared.
        assertEquals("INSTALL_ERROR", call("installApk", mapOf("filePath" to "/no/such.apk")).substringBefore(' '))
        assertEquals("notImplemented", call("foo", null))
    }
}
