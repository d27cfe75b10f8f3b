package app.core

/** Told by a reader each time a new frame is queued in it. */
interface ImageAvailableListener {
    fun onImageAvailable(source: ImageReaderProxy)
}
