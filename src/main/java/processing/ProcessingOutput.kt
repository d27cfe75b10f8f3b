package processing

/** An output surface of a processing node; once invalidated it takes no more frames. */
class ProcessingOutput {
    var isInvalidated = false
        private set

    fun invalidate() {
        isInvalidated = true
    }
}
