package messages

import app.util2.CameraImage
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.Executor

/** Streams analysed frames to the Dart side through eventSink, on executor. */
class ImageStreamHandler(val executor: Executor, val imageFormat: StreamImageFormat) {
    var eventSink: EventChannel.EventSink? = null
    var lastFrameTime = 0L

    /** The fields every payload has; a fresh map the caller adds its payload to. */
    fun imageData(img: CameraImage): MutableMap<String, Any?> = mutableMapOf(
        "width" to img.imageWidth,
        "height" to img.imageHeight,
        "format" to imageFormat.name,
        "rotation" to img.imageInfo.getRotationDegrees(),
        "timestamp" to img.imageInfo.getTimestamp(),
    )

    fun closeFrame(img: CameraImage) {
        img.close()
    }

    companion object {
        fun cropRectOf(img: CameraImage): Map<String, Int> = img.cropRect.let {
            mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom)
        }

        // The bytes are copied: the frame is closed on another thread while the payload is sent.
        fun planesOf(img: CameraImage): List<Map<String, Any?>> = img.planes.map { plane ->
            val buffer = plane.buffer.duplicate()
            mapOf(
                "bytes" to ByteArray(buffer.remaining()).also { buffer.get(it) },
                "bytesPerRow" to plane.rowStride,
                "bytesPerPixel" to plane.pixelStride,
            )
        }
    }
}
