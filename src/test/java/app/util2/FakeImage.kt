package app.util2

import android.graphics.Rect
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

/** A blank YUV_420_888 frame without padding; closed counts down when it is closed. */
class FakeImage(private val width: Int, private val height: Int, private val info: FrameInfo) : CameraImage {
    val closed = CountDownLatch(1)
    private var crop = Rect(0, 0, width, height)
    private val planes = arrayOf(plane(width, 4), plane(width / 2, 16), plane(width / 2, 16))

    private fun plane(rowStride: Int, sizeDivisor: Int): CameraImage.PlaneProxy = object : CameraImage.PlaneProxy {
        private val bytes = ByteBuffer.allocate(width * height * 4 / sizeDivisor)
        override fun getBuffer() = bytes
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
    }

    override fun getImageInfo() = info
    override fun getImageWidth() = width
    override fun getImageHeight() = height
    override fun getPlanes() = planes
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect) { crop = rect }
    override fun toMediaImage() = null
    override fun close() = closed.countDown()
}
