/*
 * Runs ImageAnalysisRunnable directly inside a CallbackToFutureAdapter resolver, so the returned
 * future completes or fails through the completer the runnable receives. Its frames are FakeImage
 * instances; the stream handler runs its work inline and sends through a DispatchHandler around a
 * kind-0 DispatchAdapter, and an optional event sink collects each payload map. The tests check
 * the payload fields for each stream format, how rotation and crop are reported, the NV21 buffer
 * size, that the output frame is closed whether or not anything is sent, and that a detached
 * processor fails the future.
 */
package app.util2

import android.graphics.*
import androidx.concurrent.futures.*
import app.bridge.DispatchHandler
import app.dispatch.DispatchAdapter
import io.flutter.plugin.common.EventChannel
import messages.*
import messages.StreamImageFormat.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.*

/** A blank YUV_420_888 frame; closed counts down when it is closed. */
class FakeImage(private val width: Int, private val height: Int, private val timestamp: Long = 0) : CameraImage {
    // Counted down once on close, so a test can wait for a close that happens on another thread.
    val closed = CountDownLatch(1)
    // One plane object serves all three planes; each getBuffer call allocates a fresh zeroed
    // buffer of width × height bytes with row stride equal to the width.
    private val plane = object : CameraImage.PlaneProxy {
        override fun getBuffer() = ByteBuffer.allocate(width * height)
        override fun getRowStride() = width
        override fun getPixelStride() = 1
    }

    override fun getImageInfo() = AnalysisImageInfo(null, timestamp, 0, Matrix())
    override fun getImageWidth() = width
    override fun getImageHeight() = height
    override fun getPlanes() = arrayOf(plane, plane, plane)
    override fun getCropRect() = Rect(0, 0, width, height)
    override fun setCropRect(rect: Rect) {}
    override fun toMediaImage() = null
    override fun close() = closed.countDown()
}

@RunWith(RobolectricTestRunner::class)
class ImageAnalysisRunnableTest {
    private val sent = mutableListOf<Map<*, *>>()
    /**
     * Attached with a relative rotation of 90, which the first payload reports; `rotationApplied`
     * is switched on later in one test.
     */
    private val processor = AnalysisProcessor().apply { isAttached = true; relativeRotation = 90 }
    /**
     * The payload's width and height come from this 640×480 output frame, not from the 4×4 input
     * frame.
     */
    private val output = FakeImage(640, 480)
    private lateinit var handler: ImageStreamHandler

    /**
     * A new handler is made on each call, so `handler` and its `lastFrameTime` always belong to
     * the latest run.
     */
    private fun analyse(format: StreamImageFormat, crop: Rect = Rect(10, 20, 110, 220), sink: Boolean = true) =
        CallbackToFutureAdapter.getFuture { completer ->
            handler = ImageStreamHandler({ it.run() }, format)
            if (sink) handler.eventSink = object : EventChannel.EventSink { override fun success(event: Any?) { sent += event as Map<*, *> } }
            // The input frame's timestamp 123 is the one reported in the payload.
            ImageAnalysisRunnable(processor, FakeImage(4, 4, 123), Matrix(), output, crop, DispatchHandler(DispatchAdapter(handler, 0), 0), completer).run()
        }

    @Test
    fun eachFormatSendsItsPayload() {
        val start = System.currentTimeMillis()
        assertNull(analyse(JPEG).get(1, SECONDS))
        assertTrue(output.closed.await(5, SECONDS)) // closeFrame runs on IO
        // The handler records the send time, so it cannot be earlier than the start time taken
        // before the run.
        assertTrue(handler.lastFrameTime >= start)
        // With rotation applied the payload reports rotation 0, and an empty crop falls back to
        // the frame's own full crop.
        processor.rotationApplied = true
        listOf(YUV_420, NV21, BGRA_8888).forEach { analyse(it, Rect()) }
        val payloads = sent.map { it.keys.drop(5) } // the fields after imageData's five
        assertEquals("[[jpegImage, cropRect], [planes, cropRect], [nv21Image, planes, cropRect], [planes]]", "$payloads")
        assertEquals("{width=640, height=480, format=JPEG, rotation=90, timestamp=123, cropRect={left=10, top=20, right=110, bottom=220}}", "${sent[0] - "jpegImage"}")
        // With rotation applied and an empty crop, the frame keeps its own crop.
        assertEquals("0 {left=0, top=0, right=640, bottom=480}", "${sent[1]["rotation"]} ${sent[1]["cropRect"]}")
        // NV21 for 640×480 needs a full luma plane plus half of that for chroma: 307200 × 3 / 2 =
        // 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, (sent[2]["nv21Image"] as ByteArray).size)
    }

    @Test
    fun withoutSinkNothingIsSentButTheFrameIsClosedAndDetachedFails() {
        assertNull(analyse(YUV_420, sink = false).get(1, SECONDS))
        // Without a sink nothing is sent and `lastFrameTime` stays 0, yet the output frame is
        // still closed.
        assertEquals(listOf(0L, true), listOf(handler.lastFrameTime, output.closed.await(1, SECONDS)))
        // Once detached, the run fails the future with an OperationCanceledException instead of
        // sending.
        processor.isAttached = false
        val failure = assertThrows(ExecutionException::class.java) { analyse(JPEG).get(1, SECONDS) }
        assertEquals("android.os.OperationCanceledException: ImageAnalysis is detached", "${failure.cause}")
    }
}
