package app.bridge

import app.util2.CameraImage

/** Zero-shutter-lag: keeps the newest frames so a capture can use one already taken. */
class ZslControl(capacity: Int) {
    val imageBuffer = ImageRingBuffer(capacity)

    /** Holds at most capacity frames; when full, the oldest is dropped and closed. */
    class ImageRingBuffer(private val capacity: Int) {
        private val images = ArrayDeque<CameraImage>()

        @Synchronized
        fun enqueue(image: CameraImage) {
            if (images.size == capacity) images.removeFirst().close()
            images.addLast(image)
        }

        @Synchronized
        fun dequeue(): CameraImage? = images.removeFirstOrNull()
    }
}
