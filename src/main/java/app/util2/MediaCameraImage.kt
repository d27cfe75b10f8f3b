/*
 * Wraps an android.media.Image as a CameraImage, passing size, planes, crop and close straight
 * through to it.
 */
package app.util2

import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image

/** A frame from an android.media.ImageReader; it has no tag or rotation of its own. */
class MediaCameraImage(private val image: Image) : CameraImage {
    /**
     * The timestamp is read once, when the wrapper is built.
     */
    private val info = AnalysisImageInfo(null, image.timestamp, 0, Matrix())

    override fun getImageInfo(): FrameInfo = info
    override fun getImageWidth(): Int = image.width
    override fun getImageHeight(): Int = image.height
    /**
     * Each call builds a new array of plane wrappers that read through to the platform planes.
     */
    override fun getPlanes(): Array<CameraImage.PlaneProxy> = image.planes.map { plane ->
        object : CameraImage.PlaneProxy {
            override fun getBuffer() = plane.buffer
            override fun getRowStride() = plane.rowStride
            override fun getPixelStride() = plane.pixelStride
        }
    }.toTypedArray()

    override fun getCropRect(): Rect = image.cropRect

    override fun setCropRect(rect: Rect) {
        image.cropRect = rect
    }

    override fun toMediaImage(): Image = image
    /**
     * Closing returns the Image to its reader; its plane buffers are invalid afterwards.
     */
    override fun close() = image.close()
}
