package app.util2

/** What is known of a frame beside its pixels. */
interface FrameInfo {
    fun getTagBundle(): Any?
    fun getTimestamp(): Long
    fun getRotationDegrees(): Int
}
