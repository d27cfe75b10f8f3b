package app.util2

import android.content.res.Resources
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import audio.AudioSettings
import camera.EmptyStateCallback
import io.flutter.plugin.common.MethodCall
import java.io.ByteArrayOutputStream
import java.util.IllegalFormatConversionException
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import messages.ListResult
import messages.ResultKind
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import platform.Version
import player.AudioConfig

@RunWith(RobolectricTestRunner::class)
class CameraUtilsTest {
    private inline fun <reified T : Throwable> thrown(noinline block: () -> Unit): T = assertThrows(T::class.java, block)

    @Test
    fun byteAndOffsetChecks(): Unit = with(CameraUtils) {
        val a = "hello world".toByteArray()
        val b = "say hello".toByteArray()
        assertTrue(regionMatches(0, 4, 5, a, b))
        assertFalse(regionMatches(0, 0, 5, a, b))
        assertTrue(regionMatches(-9, 99, 0, a, a))
        thrown<ArrayIndexOutOfBoundsException> { regionMatches(0, 0, 3, "abc".toByteArray(), "ab".toByteArray()) }
        val sink = ByteArrayOutputStream()
        val writer = object : CameraUtils() {
            override fun write(byteArray: ByteArray, offset: Int, byteCount: Int) {
                checkOffsetAndCount(byteArray.size.toLong(), offset.toLong(), byteCount.toLong())
                sink.write(byteArray, offset, byteCount)
            }
        }
        writer.write("hello".toByteArray(), 1, 3)
        assertEquals("ell", sink.toString())
        assertEquals("size=5 offset=4 byteCount=2",
            thrown<ArrayIndexOutOfBoundsException> { writer.write("hello".toByteArray(), 4, 2) }.message)
        thrown<ArrayIndexOutOfBoundsException> { checkOffsetAndCount(10, -1, 0) }
        checkToIndex(5, 5)
        assertEquals("toIndex (6) is greater than size (5).", thrown<IndexOutOfBoundsException> { checkToIndex(6, 5) }.message)
    }

    @Test
    fun audioMath(): Unit = with(CameraUtils) {
        assertEquals(10_000_000L, samplesToDurationNanos(44100, 441))
        assertEquals(2L, bytesToFrames(4, 10))
        assertEquals(200000, computeBitrate(156000, 2, 1, 48000, 44100, Range(0, 200000)))
        assertEquals(339591, computeBitrate(156000, 2, 1, 48000, 44100, AudioSettings.UNSPECIFIED_RANGE))
        assertEquals("sampleRate must be greater than 0.", thrown<IllegalArgumentException> { samplesToDurationNanos(0, 5) }.message)
        assertEquals("bytesPerFrame must be greater than 0.", thrown<IllegalArgumentException> { bytesToFrames(0, 10) }.message)
    }

    @Test
    fun audioSpecAndSampleRate(): Unit = with(CameraUtils) {
        val unset = AudioSettings(-1, -1)
        val set = AudioSettings(0, 4)
        assertEquals(listOf(5, 2, 0, 4), listOf(getChannelCount(unset), getEncoding(unset), getChannelCount(set), getEncoding(set)))
        assertEquals(44100, findSupportedSampleRate(Range(8000, 48000), 1, ENCODING_PCM_16BIT, 44100))
        assertEquals(16000, findSupportedSampleRate(Range(8000, 16000), 2, ENCODING_PCM_16BIT, 44100))
        assertEquals(44100, findSupportedSampleRate(Range(100, 200), 1, ENCODING_PCM_16BIT, 44100))
    }

    @Test
    fun flutterMessages(): Unit = with(CameraUtils) {
        val arguments = mapOf("isSpeakerphoneOn" to true, "stayAwake" to false, "contentType" to 2,
            "usageType" to 1, "audioFocus" to 1, "audioMode" to 0)
        assertEquals(AudioConfig(true, false, 2, 1, 1, 0), audioConfigFromCall(MethodCall("play", arguments)))
        thrown<ClassCastException> { audioConfigFromCall(MethodCall("play", arguments + ("contentType" to "music"))) }
        assertEquals("audioMode is required",
            thrown<IllegalStateException> { audioConfigFromCall(MethodCall("play", arguments - "audioMode")) }.message)
        assertEquals(ListResult(5L, ResultKind.FAILURE), createResultFromList(listOf(5, 1)))
        assertEquals(ListResult(7L, null), createResultFromList(listOf<Any?>(7L, 99)))
        assertEquals(ListResult(null, null), createResultFromList(listOf(null, null)))
        thrown<ClassCastException> { createResultFromList(listOf("x", 0)) }
        thrown<IndexOutOfBoundsException> { createResultFromList(listOf(1)) }
    }

    @Test
    fun snakeCase(): Unit = with(CameraUtils) {
        assertEquals("ENCODE_WITH_AMAZING_SPEED", toSnakeCase("EncodeWithAmazingSpeed"))
        assertEquals("A_B C", toSnakeCase("a b c"))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr"))
        try {
            assertEquals("I_PHONE", toSnakeCase("iPhone"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun camera(): Unit = with(CameraUtils) {
        assertTrue(combineStateCallbacks(arrayListOf()) is EmptyStateCallback)
        val opened = mutableListOf<String>()
        fun recorder(name: String) = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { opened += name }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }
        val first = recorder("a")
        assertSame(first, combineStateCallbacks(arrayListOf(first)))
        val combined = combineStateCallbacks(arrayListOf(first, recorder("b")))
        val manager = getApplication().getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val mainLooper = Looper.getMainLooper()
        manager.openCamera("0", combined, Handler(mainLooper))
        shadowOf(mainLooper).idle()
        assertEquals(listOf("a", "b"), opened)

        val options = createDefaultConfig().options
        val providers = listOf(CameraConfig.CAMERA_FACTORY_PROVIDER, CameraConfig.SURFACE_MANAGER_PROVIDER,
            CameraConfig.USE_CASE_CONFIG_FACTORY_PROVIDER).map { options.retrieve(it) }
        assertFalse(null in providers)
        assertNotSame(providers[0], createDefaultConfig().options.retrieve(CameraConfig.CAMERA_FACTORY_PROVIDER))

        val handler = createHandler(mainLooper)
        val queued = handler.obtainMessage()
        handler.sendMessage(queued)
        assertTrue(queued.isAsynchronous)
    }

    @Test
    fun contextAndResources(): Unit = with(CameraUtils) {
        val app = getApplication()
        assertSame(app, getConfiguredAppContext(app))
        assertEquals("cam", getConfiguredAppContext(app.createAttributionContext("cam")).attributionTag)
        assertNotNull(getDrawable(app, android.R.drawable.ic_delete))
        thrown<Resources.NotFoundException> { getDrawable(app, 0) }
    }

    @Test
    fun logging(): Unit = with(CameraUtils) {
        val failure = Exception()
        logError("Cam", null, failure)
        logDebug("Cam", "n=%d", 3)
        ShadowLog.setLoggable("TRuntime.Cam", Log.DEBUG)
        logDebug("Cam", "n=%d", 4)
        val entries = ShadowLog.getLogsForTag("TRuntime.Cam")
        assertEquals(listOf(Log.ERROR, Log.DEBUG), entries.map { it.type })
        assertSame(failure, entries[0].throwable)
        assertEquals("n=4", entries[1].msg)
        thrown<IllegalFormatConversionException> { logDebug("Cam", "%d", "x") }
    }

    @Test
    fun exceptionsAndCoroutines(): Unit = with(CameraUtils) {
        val (error, first, second) = List(3) { Exception() }
        addSuppressedCompat(error, first)
        addSuppressedCompat(error, error)
        Version.SDK_INT = 18
        try {
            addSuppressedCompat(error, second)
        } finally {
            Version.SDK_INT = Build.VERSION.SDK_INT
        }
        assertEquals(listOf(first, second), error.suppressed.toList())

        val ran = mutableListOf<String>()
        runBlocking {
            assertEquals(1, callbackFlow { send(1); awaitClose2 { ran += "cancelled" } }.first())
            val refusal = channelFlow {
                send(runCatching { coroutineScope { this@channelFlow.awaitClose2 { ran += "refused" } } }.exceptionOrNull())
            }.first()
            assertEquals("awaitClose() can only be invoked from the producer context", refusal?.message)
        }
        assertEquals(listOf("cancelled"), ran)
    }
}
