package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import app.util2.CameraImage
import java.io.ByteArrayOutputStream

/** Helpers shared by the camera code. */
object CommonUtils {
    fun checkArgument(condition: Boolean, message: String) {
        if (!condition) throw IllegalArgumentException(message)
    }

    /** The part crop of a YUV_420_888 frame as JPEG, turned clockwise by rotationDegrees. */
    fun yuvImageToJpegByteArray(img: CameraImage, crop: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        val out = ByteArrayOutputStream()
        YuvImage(yuvToNv21ByteArray(img), ImageFormat.NV21, img.imageWidth, img.imageHeight, null)
            .compressToJpeg(crop, quality, out)
        if (rotationDegrees == 0) return out.toByteArray()
        // JPEG has no rotation of its own short of EXIF, so the pixels are turned and encoded again.
        val jpeg = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val turn = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        out.reset()
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, turn, true)
            .compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /** The frame as NV21: the Y plane, then V and U interleaved, without row or pixel padding. */
    fun yuvToNv21ByteArray(img: CameraImage): ByteArray {
        val width = img.imageWidth
        val height = img.imageHeight
        val (yPlane, uPlane, vPlane) = img.planes
        val (y, u, v) = listOf(yPlane.buffer, uPlane.buffer, vPlane.buffer)
        val nv21 = ByteArray(width * height * 3 / 2)
        var i = 0
        for (row in 0 until height) for (col in 0 until width) {
            nv21[i++] = y.get(row * yPlane.rowStride + col * yPlane.pixelStride)
        }
        for (row in 0 until height / 2) for (col in 0 until width / 2) {
            nv21[i++] = v.get(row * vPlane.rowStride + col * vPlane.pixelStride)
            nv21[i++] = u.get(row * uPlane.rowStride + col * uPlane.pixelStride)
        }
        return nv21
    }
}
