package imagewriter

/**
 * Copies the frames of a reader into [imageWriter]; with [overrideTimestamp] each frame is
 * restamped with [timestamp] first, unless that is -1.
 */
class ImageForwarder(val imageWriter: ImageSink, val overrideTimestamp: Boolean, val timestamp: Long) {
    val lock = Any()
    var closed = false
        private set

    fun close() {
        synchronized(lock) { closed = true }
    }
}
