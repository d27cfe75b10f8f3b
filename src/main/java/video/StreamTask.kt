package video

/** Runs a video stream on its own thread, from [start] on. */
class StreamTask(stream: Runnable) {
    private val thread = Thread(stream, "video-stream")

    fun start() {
        thread.start()
    }
}
