package app.util2

import android.graphics.Matrix
import android.graphics.Rect
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.bridge.DispatchHandler
import app.core.ImageReaderProxy

/** Feeds frames from a reader into image analysis; resultHolder leads to the stream handler. */
class ImageAnalysisReader(private val processor: AnalysisProcessor, private val resultHolder: DispatchHandler) {
    val lock = Any()
    var imageCount = 0

    /** Analyses the newest queued frame, uncropped and untransformed. */
    fun process(reader: ImageReaderProxy) {
        val image = reader.acquireLatestImage() ?: return
        CallbackToFutureAdapter.getFuture<Any?> { completer ->
            ImageAnalysisRunnable(processor, image, Matrix(), image, Rect(), resultHolder, completer).run()
            "analyzeImage"
        }
    }
}
