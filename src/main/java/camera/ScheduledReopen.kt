package camera

/** A reopen of the camera posted after an error; a cancelled one does nothing when it runs. */
class ScheduledReopen(val callback: CameraStateCallback) {
    @Volatile
    var cancelled = false
        private set

    fun cancel() {
        cancelled = true
    }
}
