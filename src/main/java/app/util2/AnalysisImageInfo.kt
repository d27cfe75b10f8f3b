package app.util2

import android.graphics.Matrix

// The sensor-to-buffer matrix is taken as the pipeline hands it, but no reader of frames uses it.
class AnalysisImageInfo(
    private val tag: Any?,
    private val timestampNanos: Long,
    private val rotation: Int,
    matrix: Matrix,
) : FrameInfo {
    override fun getTagBundle(): Any? = tag
    override fun getTimestamp(): Long = timestampNanos
    override fun getRotationDegrees(): Int = rotation
}
