package app.util2

import android.graphics.Matrix
import android.graphics.Rect
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.k_2
import androidx.fragment.app.e0_2
import app.bridge.DispatchHandler
import app.dispatch.DispatchAdapter
import io.flutter.plugin.common.EventChannel
import messages.ImageStreamHandler
import messages.StreamImageFormat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.*

@RunWith(RobolectricTestRunner::class)
class ImageAnalysisRunnableTest {
    private val sent = mutableListOf<Map<*, *>>()
    private val processor = AnalysisProcessor().apply { isAttached = true; relativeRotation = 90 }
    private val output = FakeImage(640, 480, AnalysisImageInfo(null, 9, 0, Matrix()))
    private val common = setOf("width", "height", "format", "rotation", "timestamp")

    private fun analyse(format: StreamImageFormat, crop: Rect = Rect(10, 20, 110, 220), sink: Boolean = true) =
        ImageStreamHandler({ it.run() }, format).let { handler ->
            if (sink) handler.eventSink = object : EventChannel.EventSink {
                override fun success(event: Any?) { sent += event as Map<*, *> }
            }
            val image = FakeImage(4, 4, AnalysisImageInfo("tag", 123, 0, Matrix()))
            handler to CallbackToFutureAdapter.getFuture<Any?> { completer ->
                val holder = DispatchHandler(DispatchAdapter(handler, 0), 0)
                ImageAnalysisRunnable(processor, image, Matrix(), output, crop, holder, k_2(completer)).run()
                "analyse"
            }
        }

    @Test
    fun eachFormatSendsItsPayload() {
        val start = System.currentTimeMillis()
        val (handler, future) = analyse(StreamImageFormat.JPEG)
        assertNull(future.get())
        assertTrue(output.closed.await(5, SECONDS)) // closeFrame runs on IO
        assertTrue(handler.lastFrameTime >= start)
        processor.rotationApplied = true
        StreamImageFormat.entries.drop(1).forEach { analyse(it, Rect()) }
        val payloads = listOf(setOf("jpegImage", "cropRect"), setOf("planes", "cropRect"), setOf("nv21Image", "planes", "cropRect"), setOf("planes"))
        assertEquals(payloads, sent.map { it.keys - common })
        assertEquals(mapOf("left" to 10, "top" to 20, "right" to 110, "bottom" to 220), sent[0]["cropRect"])
        assertEquals(listOf<Any>(640, 480, 90, 123L), listOf("width", "height", "rotation", "timestamp").map(sent[0]::get))
        // Robolectric has no native JPEG encoder, but the rotated frame is still encoded as JPEG.
        assertEquals(listOf<Byte>(-1, -40), (sent[0]["jpegImage"] as ByteArray).take(2))
        assertEquals(640 * 480 * 3 / 2, (sent[2]["nv21Image"] as ByteArray).size)
        // With rotation applied and an empty crop, the frame keeps its own.
        assertEquals(0, sent[1]["rotation"])
        assertEquals(mapOf("left" to 0, "top" to 0, "right" to 640, "bottom" to 480), sent[1]["cropRect"])
    }

    @Test
    fun withoutSinkNothingIsSentAndDetachedFails() {
        val (handler, future) = analyse(StreamImageFormat.YUV_420, sink = false)
        assertNull(future.get())
        assertEquals(listOf(true, 0L, false), listOf(sent.isEmpty(), handler.lastFrameTime, output.closed.await(100, MILLISECONDS)))
        processor.isAttached = false
        val failure = assertThrows(ExecutionException::class.java) { analyse(StreamImageFormat.JPEG).second.get() }
        assertEquals("ImageAnalysis is detached", (failure.cause as e0_2).message)
    }
}
