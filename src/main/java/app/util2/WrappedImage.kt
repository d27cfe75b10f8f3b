package app.util2

import android.graphics.Rect
import android.media.Image
import android.util.Size

/** A frame seen with other frame info, and optionally another size and crop. */
class WrappedImage(private val image: CameraImage, resolution: Size?, private val info: FrameInfo) : CameraImage {
    private val width = resolution?.width ?: image.imageWidth
    private val height = resolution?.height ?: image.imageHeight
    private var ownCrop: Rect? = null

    override fun getImageInfo(): FrameInfo = info
    override fun getImageWidth(): Int = width
    override fun getImageHeight(): Int = height
    override fun getPlanes(): Array<CameraImage.PlaneProxy> = image.planes
    override fun getCropRect(): Rect = ownCrop ?: image.cropRect

    // A copy, so that later changes to the caller's rect do not move this crop.
    override fun setCropRect(rect: Rect) {
        ownCrop = Rect(rect)
    }

    override fun toMediaImage(): Image? = image.toMediaImage()
    override fun close() = image.close()
}
