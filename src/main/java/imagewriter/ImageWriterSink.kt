package imagewriter

import android.media.Image
import android.media.ImageWriter

/** Queues frames into an [ImageWriter], which hands them on to its surface. */
class ImageWriterSink(private val writer: ImageWriter) : ImageSink {
    override fun queueInputImage(image: Image) = writer.queueInputImage(image)
}
