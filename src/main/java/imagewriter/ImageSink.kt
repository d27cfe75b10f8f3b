package imagewriter

import android.media.Image

/** Where forwarded frames go: the input queue of an image writer. */
fun interface ImageSink {
    fun queueInputImage(image: Image)
}
