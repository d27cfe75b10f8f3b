/*
 * Adapts a platform ImageReader to ImageReaderProxy, wrapping each acquired frame in a
 * MediaCameraImage.
 */
package app.core

import android.media.ImageReader
import app.util2.CameraImage
import app.util2.MediaCameraImage

/** The frames of an android.media.ImageReader. */
class MediaImageReader(private val reader: ImageReader) : ImageReaderProxy {
    /**
     * When no frame is queued, null passes through unwrapped.
     */
    override fun acquireLatestImage(): CameraImage? = reader.acquireLatestImage()?.let(::MediaCameraImage)
    override fun acquireNextImage(): CameraImage? = reader.acquireNextImage()?.let(::MediaCameraImage)
}
