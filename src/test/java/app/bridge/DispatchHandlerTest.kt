/*
 * Robolectric tests of DispatchHandler, each building handlers over different targets and an int
 * kind. They check that apply waits for converged 3A or a timeout, and that onImageAvailable feeds
 * a ZSL buffer or an analysis reader. They also check that attachCompleter starts each capture
 * step and completes its future, and that send posts gzipped JSON and maps HTTP statuses.
 * Camera-executor work and the timeout timer are held back, so each test chooses when they run.
 */
package app.bridge

import android.hardware.camera2.CaptureResult.*
import androidx.concurrent.futures.CallbackToFutureAdapter.getFuture
import androidx.fragment.app.o_2
import app.audio.AudioSource
import app.core.*
import app.futures.ImmediateResults.NONE
import app.transport.*
import app.util2.*
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import java.net.*
import java.util.concurrent.*
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class DispatchHandlerTest {
    private val queued = mutableListOf<Runnable>()
    // Nothing runs on submit; tasks pile up in queued until a test runs them itself.
    private val executor = Executor { queued += it }
    private var postCaptures = 0
    // The second lambda completes any completer it receives with null at once; the third counts
    // post-capture calls.
    private val control = CameraControlImpl(executor, { it!!.set(null) }, { postCaptures++ })
    private var timer: Pair<Long, Runnable>? = null // the last timer set, in ms; the test runs it
    // schedule swaps the command for an empty task and records the delay in ms with the real
    // command. The timeout then fires only when the test runs timer's second value.
    private val pipeline = CapturePipeline(5_000_000_000, control, object : ScheduledThreadPoolExecutor(0) {
        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) = super.schedule({}, 0, unit).also { timer = unit.toMillis(delay) to command }
    })

    // Both acquire methods return whatever the given lambda yields, including null or a thrown
    // exception.
    private fun reader(acquire: () -> CameraImage?) = object : ImageReaderProxy {
        override fun acquireLatestImage() = acquire()
        override fun acquireNextImage() = acquire()
    }

    @Test
    fun applyWaitsFor3AOrTheTimeoutWhenAsked() {
        val handler = DispatchHandler(pipeline, 4)
        val waited = handler.apply(true)!!
        val converged = TotalCaptureResultBuilder.newBuilder().set(CONTROL_AE_STATE, 2).set(CONTROL_AWB_STATE, 2).set(CONTROL_AF_STATE, 0).build() // 3A done
        control.onCaptureResult(converged)
        // The waiting future completes with the very result object that was passed in.
        assertSame(converged, waited.get(1, TimeUnit.SECONDS))
        val timedOut = handler.apply(true)!!
        // With no result arriving, the second wait arms a 5000 ms timer; running it completes the
        // future with null.
        assertEquals(5000L, timer!!.first)
        timer!!.second.run()
        assertNull(timedOut.get())
        assertEquals(2, queued.size) // each listener is removed on the camera executor
        // Asking with false or null returns NONE without waiting.
        assertEquals(listOf(NONE, NONE), listOf(false, null).map(handler::apply))
        assertSame(NONE, DispatchHandler(o_2 { it }, 0).apply(NONE))
    }

    @Test
    fun onImageAvailableFeedsZslOrAnalysis() {
        val image = FakeImage(4, 4)
        val zsl = ZslControl(3)
        // The three readers give a frame, null, and an exception; the exception is logged and does
        // not escape.
        listOf({ image }, { null }, { throw IllegalStateException("x") }).forEach { DispatchHandler(zsl, 7).onImageAvailable(reader(it)) }
        // The ZSL buffer gives back the frame, then null.
        assertEquals(listOf(image, null), zsl.imageBuffer.run { listOf(dequeue(), dequeue()) })
        // Exactly one log line is written, and it is from the throwing reader.
        assertEquals("Failed to acquire latest image IllegalStateException = x", ShadowLog.getLogsForTag("ZslControlImpl").single().msg)
        var acquired = 0
        val analysis = ImageAnalysisReader(AnalysisProcessor(), DispatchHandler(null, 0))
        DispatchHandler(analysis, 0).onImageAvailable(reader { acquired++; null })
        // The analysis reader acquires once per notification and counts the image even when
        // acquire gives null.
        assertEquals(listOf(1, 1), listOf(analysis.imageCount, acquired))
    }

    @Test
    fun attachCompleterStartsEachCaptureStep() {
        val builder = CaptureConfigBuilder()
        val task = AePreCaptureTask(control)
        val listener = ResultListener(app.checks.ResultChecker(4))
        val request = RequestCompleteListener()
        var tag: Any? = null
        val futures = listOf(
            DispatchHandler(pipeline, builder), DispatchHandler(task, 1), DispatchHandler(PostCaptureTask(control), 2),
            DispatchHandler(listener, 5), DispatchHandler(PrecaptureTrigger(executor, control), 6),
            DispatchHandler(AudioSource(executor, android.media.AudioRecord.Builder().build()), 0), DispatchHandler(request, 10),
        ).map { handler -> getFuture { handler.attachCompleter(it).also { tag = it } } }
        // tag holds the last attachCompleter result, which comes from the RequestCompleteListener
        // handler.
        assertEquals("RequestCompleteListener[$request]", tag)
        // Only the AE precapture task and the post-capture step complete right away; the rest wait
        // for an event.
        assertEquals(listOf(1, 2), futures.indices.filter { futures[it].isDone })
        assertEquals(listOf(true, 1), listOf(task.state.precaptureTriggered, postCaptures))
        // The remaining futures complete one by one: a capture callback, the queued runnables, the
        // listener's completer and the request's completion.
        builder.captureCallbacks.single().onCaptureCompleted()
        queued.forEach(Runnable::run) // the AE trigger and the audio release
        listener.completer!!.set(null)
        request.onCaptureCompleted()
        // All seven futures then resolve to null.
        assertEquals(List(7) { null }, futures.map { it.get(1, TimeUnit.SECONDS) })
    }

    @Test
    fun sendPostsGzippedJsonAndMapsTheStatus() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        var seen = listOf<String?>()
        // The handler records request headers, method and the decompressed body. It answers with
        // the status named by the path (200 when there is none), a Location header and a gzipped
        // body.
        server.createContext("/") { exchange ->
            seen = listOf("User-Agent", "Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key")
                .map(exchange.requestHeaders::getFirst) + exchange.requestMethod + GZIPInputStream(exchange.requestBody).reader().readText()
            exchange.responseHeaders.add("Location", "$base/new")
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(exchange.requestURI.path.drop(1).toIntOrNull() ?: 200, 0)
            GZIPOutputStream(exchange.responseBody).use { it.write("{\"nextRequestWaitMillis\":7}".toByteArray()) }
        }
        server.start()
        fun send(path: String, apiKey: String? = null, body: Any = mapOf("a" to 1)) =
            DispatchHandler(TransportBackend(1234), 0).send(HttpRequest(URL(base + path), apiKey, body))
        // A 200 response carries the body's wait of 7 and no redirect URL.
        assertEquals(BackendResponse(200, null, 7), send("/", "k"))
        assertEquals(listOf("datatransport/3.3.0 android/", "gzip", "application/json", "gzip", "k", "POST", "{\"a\":1}"), seen)
        // A 302 response returns the Location URL and a wait of 0.
        assertEquals(BackendResponse(302, URL("$base/new"), 0), send("/302"))
        // With no API key, the key header is not sent.
        assertNull(seen[4])
        assertEquals(BackendResponse(404, null, 0), send("/404"))
        // The server answers 200 on "/", so this 400 for a NaN body comes from the sender side.
        assertEquals(BackendResponse(400, null, 0), send("/", body = mapOf("a" to Double.NaN)))
        server.stop(0)
        // Once the server is stopped the request cannot connect, and that failure maps to 500.
        assertEquals(BackendResponse(500, null, 0), send("/"))
    }
}
