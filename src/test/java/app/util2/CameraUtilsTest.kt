/*
 * Checks the static helpers of CameraUtils, each test running with CameraUtils as receiver:
 * byte-range and index checks, audio arithmetic, defaults for channel count, encoding and sample
 * rate, parsing of method-call arguments and result lists, locale-independent snake case,
 * combining camera state callbacks, context and drawable lookup, logging under a prefixed tag,
 * suppressed-exception handling and flow closing. No test depends on another's state; the ones
 * that change the default locale or the SDK level restore it in `finally`.
 */
package app.util2

import android.os.*
import android.util.*
import audio.AudioSettings
import camera.*
import io.flutter.plugin.common.MethodCall
import java.util.Locale
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import messages.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLog
import platform.Version
import player.AudioConfig

@RunWith(RobolectricTestRunner::class)
class CameraUtilsTest {
    /**
     * Reified wrapper so the expected exception type reads as a type argument.
     */
    private inline fun <reified T : Throwable> thrown(noinline block: () -> Unit) { assertThrows(T::class.java, block) }

    @Test
    fun offsetChecks() = with(CameraUtils) {
        val a = "hello world".toByteArray()
        // Compares "hello" at offset 0 of the first array with offset 4 of "say hello", five bytes
        // each; the next line shifts the second offset to 1, so the bytes differ.
        assertTrue(regionMatches(0, 4, 5, a, "say hello".toByteArray()))
        assertFalse(regionMatches(0, 1, 5, a, a))
        // Size 10, offset 4, count 6 ends exactly at the end and passes; count 7 runs one past it,
        // and a negative offset is rejected even when the sum would fit.
        checkOffsetAndCount(10, 4, 6)
        listOf(4L, -1L).forEach { thrown<IndexOutOfBoundsException> { checkOffsetAndCount(10, it, 7) } }
        // An end index equal to the length passes; one past it throws.
        checkToIndex(5, 5)
        thrown<IndexOutOfBoundsException> { checkToIndex(6, 5) }
    }

    @Test
    fun audioMath() = with(CameraUtils) {
        // 441 samples at 44100 Hz last 0.01 s, which is 10,000,000 ns; a zero rate throws instead
        // of dividing by zero.
        assertEquals(10_000_000L, samplesToDurationNanos(44100, 441))
        // 10 bytes with a 4-byte frame give 2 frames, rounded down; a zero frame size throws.
        assertEquals(2L, bytesToFrames(4, 10))
        // 156000 scaled by 2/1 and then by 48000/44100 gives 339591 after truncation; with the
        // explicit range, the result is capped at its upper bound of 200000.
        assertEquals(200000, computeBitrate(156000, 2, 1, 48000, 44100, Range(0, 200000)))
        assertEquals(339591, computeBitrate(156000, 2, 1, 48000, 44100, AudioSettings.UNSPECIFIED_RANGE))
        thrown<IllegalArgumentException> { samplesToDurationNanos(0, 5) }
        thrown<IllegalArgumentException> { bytesToFrames(0, 10) }
    }

    @Test
    fun sampleRate() = with(CameraUtils) {
        // Fields of -1 fall back to 5 and 2, while 0 and 4 are returned as set.
        assertEquals(listOf(5, 2, 0, 4),
            listOf(AudioSettings(-1, -1), AudioSettings(0, 4)).flatMap { listOf(getChannelCount(it), getEncoding(it)) })
        // 44100 is kept when the range allows it, 16000 is returned for the 8000–16000 range, and
        // a range of 100–200 still returns 44100.
        assertEquals(44100, findSupportedSampleRate(Range(8000, 48000), 1, 2, 44100))
        assertEquals(16000, findSupportedSampleRate(Range(8000, 16000), 2, 2, 44100))
        assertEquals(44100, findSupportedSampleRate(Range(100, 200), 1, 2, 44100))
    }

    @Test
    fun messages() = with(CameraUtils) {
        val args = mapOf("isSpeakerphoneOn" to true, "stayAwake" to false, "contentType" to 2,
            "usageType" to 1, "audioFocus" to 1, "audioMode" to 0)
        assertEquals(AudioConfig(true, false, 2, 1, 1, 0), audioConfigFromCall(MethodCall("", args)))
        // Without "audioMode" the call's argument is missing and parsing throws
        // IllegalStateException rather than using a default.
        thrown<IllegalStateException> { audioConfigFromCall(MethodCall("", args - "audioMode")) }
        // An Int id is widened to Long, 1 selects FAILURE and an out-of-range index 99 gives a
        // null kind; a one-element list throws because the second element is required.
        assertEquals(listOf(ListResult(5L, ResultKind.FAILURE), ListResult(7L, null)),
            listOf(listOf(5, 1), listOf<Any>(7L, 99)).map { createResultFromList(it) })
        thrown<IndexOutOfBoundsException> { createResultFromList(listOf(1)) }
    }

    @Test
    fun snakeCase() = with(CameraUtils) {
        val locale = Locale.getDefault()
        // Under Turkish rules a default-locale uppercase of "i" is the dotted capital İ, so this
        // expects uppercasing that ignores the locale; the camel-case boundary and the space both
        // become underscores.
        Locale.setDefault(Locale.forLanguageTag("tr"))
        try { assertEquals("ENCODE_WITH_AMAZING", toSnakeCase("encodeWith amazing")) } finally { Locale.setDefault(locale) }
    }

    @Test
    fun camera() = with(CameraUtils) {
        // No callbacks gives an empty callback, one is returned unchanged and two or more are
        // wrapped together.
        assertTrue(combineStateCallbacks(arrayListOf()) is EmptyStateCallback)
        val cb = EmptyStateCallback()
        assertSame(cb, combineStateCallbacks(arrayListOf(cb)))
        assertTrue(combineStateCallbacks(arrayListOf(cb, cb)) is CombinedStateCallback)
        // Two default configs must not share their provider instances.
        val (a, b) = List(2) { createDefaultConfig().options }
        with(CameraConfig) { listOf(CAMERA_FACTORY_PROVIDER, SURFACE_MANAGER_PROVIDER, USE_CASE_CONFIG_FACTORY_PROVIDER) }
            .forEach { assertNotSame(a.retrieve(it), b.retrieve(it)) }
        // Messages sent through the created handler are marked asynchronous.
        assertTrue(createHandler(Looper.getMainLooper()).obtainMessage().apply { sendToTarget() }.isAsynchronous)
    }

    @Test
    fun contexts() = with(CameraUtils) {
        val app = getApplication()
        assertSame(app, getConfiguredAppContext(app))
        // An attribution context keeps its tag instead of being replaced by the plain application
        // context.
        assertEquals("cam", getConfiguredAppContext(app.createAttributionContext("cam")).attributionTag)
        assertNotNull(getDrawable(app, android.R.drawable.ic_delete))
        thrown<android.content.res.Resources.NotFoundException> { getDrawable(app, 0) }
    }

    @Test
    fun logging() = with(CameraUtils) {
        val failure = Exception()
        logError("Cam", null, failure)
        // The tag is not yet loggable, so nothing is formatted: "%d" with "x" would otherwise
        // fail, and no entry is recorded.
        logDebug("Cam", "%d", "x")
        ShadowLog.setLoggable("TRuntime.Cam", Log.DEBUG)
        logDebug("Cam", "n=%d", 4)
        // Both entries land under the "TRuntime." prefix: the error with its throwable and no
        // message, and the debug line formatted as "n=4".
        assertEquals(listOf(Triple(Log.ERROR, null, failure), Triple(Log.DEBUG, "n=4", null)),
            ShadowLog.getLogsForTag("TRuntime.Cam").map { Triple(it.type, it.msg, it.throwable) })
    }

    @Test
    fun suppressedAndAwaitClose() = with(CameraUtils) {
        val (error, first, second) = List(3) { Exception() }
        addSuppressedCompat(error, first)
        Version.SDK_INT = 18
        // At SDK 18 the self-suppression is skipped rather than thrown, and a distinct exception
        // is still added, so both `first` and `second` end up suppressed.
        try { addSuppressedCompat(error, error); addSuppressedCompat(error, second) } finally { Version.SDK_INT = Build.VERSION.SDK_INT }
        assertEquals(listOf(first, second), error.suppressed.toList())
        var closed = false
        runBlocking {
            // `first()` cancels the flow after one value, which runs the awaitClose block.
            assertEquals(1, callbackFlow { send(1); awaitClose { closed = true } }.first())
            // awaitClose called from a nested coroutineScope instead of the producer coroutine
            // throws IllegalStateException, and its block never runs.
            val refusal = channelFlow { send(runCatching { coroutineScope { this@channelFlow.awaitClose { fail() } } }) }
            assertTrue(refusal.first().exceptionOrNull() is IllegalStateException)
        }
        assertTrue(closed)
    }
}
