/*
 * Finishes one image-analysis frame and hands it to a Flutter image stream. When the processor is
 * still attached, it wraps the output image with new info and an optional crop, finds the
 * ImageStreamHandler behind the dispatch handler, converts the frame for that handler's selected
 * format and queues the send on the handler's executor. It then closes the frame and records when
 * it was sent. The future's completer is set to null when the processor is attached, and fails
 * with OperationCanceledException when it is detached.
 */
package app.util2

import android.graphics.Matrix
import android.graphics.Rect
import android.os.OperationCanceledException
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.bridge.DispatchHandler
import app.dispatch.DispatchAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import messages.ImageStreamHandler
import messages.SendImageRunnable
import util.CommonUtils

/**
 * Captures everything one frame needs so that run() can be posted to an executor; the completer
 * ties the result to a future.
 */
class ImageAnalysisRunnable(
    val processor: AnalysisProcessor,
    val image: CameraImage,
    val matrix: Matrix,
    val outputImage: CameraImage,
    val cropRect: Rect,
    val resultHolder: DispatchHandler,
    val completer: CallbackToFutureAdapter.Completer<Any?>
) :
    Runnable {

    override fun run() {
        if (processor.isAttached) {
            // The rotation is 0 when the processor has already rotated the image; otherwise the
            // relative rotation is carried in the info.
            val imageInfo = AnalysisImageInfo(
                image.getImageInfo().getTagBundle(), image.getImageInfo().getTimestamp(),
                if (processor.rotationApplied) 0 else processor.relativeRotation, matrix
            )
            val newImageOut = WrappedImage(outputImage, null, imageInfo)
            // An empty crop rect leaves the wrapped image's crop as it was.
            if (!cropRect.isEmpty()) {
                newImageOut.setCropRect(cropRect)
            }
            // Assumes the holder wraps a DispatchAdapter whose target is an ImageStreamHandler;
            // any other target throws ClassCastException.
            val imageAnalysis = (resultHolder.target as DispatchAdapter).target as ImageStreamHandler
            // Without a sink, nothing is converted or sent and lastFrameTime stays unchanged; the
            // frame is closed and the completer still runs.
            if (imageAnalysis.eventSink != null) {
                val executor = imageAnalysis.executor
                // Each output format sends its own payload on the handler's executor.
                when (imageAnalysis.imageFormat.ordinal) {
                    0 -> {
                        // JPEG conversion uses the full image bounds at quality 80 and the image's
                        // rotation, and the crop rect is sent separately.
                        val jpegImage = CommonUtils.yuvImageToJpegByteArray(
                            newImageOut,
                            Rect(0, 0, newImageOut.imageWidth, newImageOut.imageHeight),
                            80,
                            newImageOut.imageInfo.getRotationDegrees()
                        )
                        val map = imageAnalysis.imageData(newImageOut)
                        map.put("jpegImage", jpegImage)
                        map.put("cropRect", ImageStreamHandler.cropRectOf(newImageOut))
                        executor.execute(SendImageRunnable(imageAnalysis, map, 0))
                    }
                    1 -> {
                        val planes = ImageStreamHandler.planesOf(newImageOut)
                        val map = imageAnalysis.imageData(newImageOut)
                        map.put("planes", planes)
                        map.put("cropRect", ImageStreamHandler.cropRectOf(newImageOut))
                        executor.execute(SendImageRunnable(imageAnalysis, map, 1))
                    }
                    2 -> {
                        // NV21 bytes are sent together with the raw planes, so format 2 carries
                        // both.
                        val nv21Image = CommonUtils.yuvToNv21ByteArray(newImageOut)
                        val planes = ImageStreamHandler.planesOf(newImageOut)
                        val map = imageAnalysis.imageData(newImageOut)
                        map.put("nv21Image", nv21Image)
                        map.put("planes", planes)
                        map.put("cropRect", ImageStreamHandler.cropRectOf(newImageOut))
                        executor.execute(SendImageRunnable(imageAnalysis, map, 2))
                    }
                    3 -> {
                        // Format 3 sends only the planes, with no crop rect.
                        val planes = ImageStreamHandler.planesOf(newImageOut)
                        val map = imageAnalysis.imageData(newImageOut)
                        map.put("planes", planes)
                        executor.execute(SendImageRunnable(imageAnalysis, map, 3))
                    }
                    else -> throw OperationCanceledException()
                }
                // Closing runs on an IO coroutine, so run() does not wait for it.
                CoroutineScope(Dispatchers.IO).launch {
                    imageAnalysis.closeFrame(newImageOut)
                }
                // Wall-clock milliseconds are recorded only when a frame was queued for sending.
                imageAnalysis.lastFrameTime = System.currentTimeMillis()
            } else {
                imageAnalysis.closeFrame(newImageOut)
            }
            // The future completes only after the frame has been queued or closed.
            completer.set(null)
        } else {
            completer.setException(OperationCanceledException("ImageAnalysis is detached"))
        }
    }
}
