package app.bridge

import android.graphics.Matrix
import android.hardware.camera2.CaptureResult.*
import android.media.*
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.fragment.app.o_2
import app.audio.AudioSource
import app.checks.ResultChecker
import app.core.*
import app.futures.ImmediateResults
import app.tasks.DispatchRunnable
import app.transport.*
import app.util2.*
import com.sun.net.httpserver.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import java.io.OutputStream
import java.net.*
import java.util.concurrent.*
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class DispatchHandlerTest {
    private val queued = mutableListOf<Runnable>()
    private val precaptures = mutableListOf<Completer<Any?>?>()
    private var postCaptures = 0
    private val control = CameraControlImpl({ queued += it }, { precaptures += it }, { postCaptures++ })
    private val timers = mutableListOf<Pair<Long, Runnable>>()
    private val scheduler = object : ScheduledThreadPoolExecutor(1) {
        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
            super.schedule(command, 1, TimeUnit.DAYS).also { timers += unit.toMillis(delay) to command }
    }
    private val pipeline = CapturePipeline(5_000_000_000, control, scheduler)

    private fun reader(acquire: () -> CameraImage?) = object : ImageReaderProxy {
        override fun acquireLatestImage() = acquire()
        override fun acquireNextImage() = acquire()
    }

    @Test
    fun applyWaitsFor3AOrTheTimeout() {
        val settled = TotalCaptureResultBuilder.newBuilder().set(CONTROL_AE_STATE, CONTROL_AE_STATE_CONVERGED)
            .set(CONTROL_AF_STATE, CONTROL_AF_STATE_FOCUSED_LOCKED).set(CONTROL_AWB_STATE, CONTROL_AWB_STATE_CONVERGED).build()
        val waited = DispatchHandler(pipeline, 4).apply(true)!!
        assertEquals(5000L, timers.single().first)
        control.onCaptureResult(TotalCaptureResultBuilder.newBuilder().set(CONTROL_AE_STATE, CONTROL_AE_STATE_SEARCHING).build())
        assertFalse(waited.isDone)
        control.onCaptureResult(settled)
        assertSame(settled, waited.get())
        queued.removeAt(0).run() // removes the listener on the camera executor
        val timedOut = DispatchHandler(pipeline, 4).apply(true)!!
        timers.last().second.run()
        assertNull(timedOut.get())
        assertTrue(queued.single() is DispatchRunnable) // the timed-out listener is removed too
        scheduler.shutdownNow()
    }

    @Test
    fun applyWithoutWaitIsDoneAtOnce() {
        assertEquals(listOf(ImmediateResults.NONE, ImmediateResults.NONE), listOf(false, null).map(DispatchHandler(pipeline, 4)::apply))
        assertNull(ImmediateResults.NONE.get())
        assertTrue(timers.isEmpty())
    }

    @Test
    fun applyOfOtherKindsRunsTheTransform() {
        var input: Any? = null
        assertSame(ImmediateResults.NONE, DispatchHandler(o_2 { input = it; ImmediateResults.NONE }, 0).apply("x"))
        assertEquals("x", input)
    }

    @Test
    fun zslKeepsTheLatestImage() {
        val image = FakeImage(4, 4, AnalysisImageInfo(null, 0, 0, Matrix()))
        val zsl = ZslControl(3)
        listOf({ image }, { null }, { throw IllegalStateException("x") }).forEach { DispatchHandler(zsl, 7).onImageAvailable(reader(it)) }
        assertEquals(listOf(image, null), listOf(zsl.imageBuffer.dequeue(), zsl.imageBuffer.dequeue()))
        val warning = ShadowLog.getLogsForTag("ZslControlImpl").single().msg
        assertEquals("Failed to acquire latest image IllegalStateException = x", warning)
    }

    @Test
    fun analysisCountsAndProcessesTheImage() {
        var acquired = 0
        val analysis = ImageAnalysisReader(AnalysisProcessor(), DispatchHandler(null, 0))
        DispatchHandler(analysis, 0).onImageAvailable(reader { acquired++; null })
        assertEquals(listOf(1, 1), listOf(analysis.imageCount, acquired))
    }

    @Test
    fun attachCompleterStartsEachCaptureStep() {
        val builder = CaptureConfigBuilder()
        val task = AePreCaptureTask(control)
        val listener = ResultListener(ResultChecker(4))
        val request = RequestCompleteListener()
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024)
        val tags = mutableListOf<Any?>()
        val completers = mutableListOf<Completer<Any?>>()
        val futures = listOf(
            DispatchHandler(pipeline, builder), DispatchHandler(task, 1), DispatchHandler(PostCaptureTask(control), 2),
            DispatchHandler(listener, 5), DispatchHandler(PrecaptureTrigger({ queued += it }, control), 6),
            DispatchHandler(request, 10), DispatchHandler(AudioSource({ queued += it }, record), 0),
        ).map { handler -> CallbackToFutureAdapter.getFuture { c -> completers += c; handler.attachCompleter(c).also { tags += it } } }
        val expectedTags = listOf("submitStillCapture", "AePreCapture", "invokePostCaptureFuture", "waitFor3AResult",
            "triggerAePrecapture", "RequestCompleteListener[$request]", "AudioSource-release")
        assertEquals(expectedTags, tags)
        assertEquals(listOf(false, true, false), listOf(futures[0].isDone, futures[2].isDone, futures[6].isDone))
        builder.captureCallbacks.single().onCaptureCompleted()
        queued.forEach(Runnable::run) // the AE trigger, then the audio release
        assertEquals(listOf(null, null, null), listOf(futures[0].get(), futures[2].get(), futures[6].get()))
        assertEquals(listOf(completers[1], completers[4]), precaptures)
        assertEquals(listOf(true, 1, AudioRecord.STATE_UNINITIALIZED), listOf(task.state.precaptureTriggered, postCaptures, record.state))
        assertEquals(listOf(completers[3], completers[5], false), listOf(listener.completer, request.completer, futures[3].isDone))
    }

    @Test
    fun sendPostsGzippedJsonAndMapsTheStatus() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        var headers = Headers()
        var body = ""
        server.createContext("/") { exchange ->
            headers = Headers().apply { putAll(exchange.requestHeaders); add("Method", exchange.requestMethod) }
            body = GZIPInputStream(exchange.requestBody).reader().readText()
            val path = exchange.requestURI.path
            val gzip = path == "/gzip"
            exchange.responseHeaders.add("Location", "$base/new")
            if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(mapOf("/moved" to 302, "/missing" to 404)[path] ?: 200, 0)
            (if (gzip) GZIPOutputStream(exchange.responseBody) else exchange.responseBody).use {
                it.write("{\"nextRequestWaitMillis\":${if (gzip) "7" else "\"3\""}}".toByteArray())
            }
        }
        server.start()
        val backend = DispatchHandler(TransportBackend(1234), 0)
        fun send(url: String, apiKey: String? = null, body: Any = mapOf("a" to 1)) = backend.send(HttpRequest(URL(url), apiKey, body))
        try {
            assertEquals(BackendResponse(200, null, 7), send("$base/gzip", "k"))
            val names = listOf("Method", "User-Agent", "Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key")
            assertEquals(listOf("POST", "datatransport/3.3.0 android/", "gzip", "application/json", "gzip", "k"), names.map(headers::getFirst))
            assertEquals("{\"a\":1}", body)
            assertEquals(BackendResponse(200, null, 3), send("$base/plain"))
            assertNull(headers.getFirst("X-Goog-Api-Key"))
            assertEquals(BackendResponse(302, URL("$base/new"), 0), send("$base/moved"))
            assertEquals(BackendResponse(404, null, 0), send("$base/missing"))
            assertEquals(BackendResponse(400, null, 0), send("$base/gzip", body = mapOf("a" to Double.NaN)))
        } finally {
            server.stop(0)
        }
        val unknownHost = object : HttpURLConnection(null) {
            override fun getOutputStream(): OutputStream = throw UnknownHostException("collector")
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
        }
        val url = URL(null, "http://collector/", object : URLStreamHandler() {
            override fun openConnection(u: URL) = unknownHost
        })
        assertEquals(BackendResponse(500, null, 0), backend.send(HttpRequest(url, null, 1)))
        assertEquals(listOf(30000, 1234), listOf(unknownHost.connectTimeout, unknownHost.readTimeout))
    }
}
