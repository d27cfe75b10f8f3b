package camera

/** The camera states. [CameraController.state] holds ordinal + 1, so that 0 means unset. */
object StateNames {
    const val RELEASED = 1
    const val RELEASING = 2
    const val INITIALIZED = 3
    const val PENDING_OPEN = 4
    const val CLOSING = 5
    const val REOPENING_QUIRK = 6
    const val REOPENING = 7
    const val OPENING = 8
    const val OPENED = 9
    const val CONFIGURED = 10

    private val names = arrayOf(
        "RELEASED", "RELEASING", "INITIALIZED", "PENDING_OPEN", "CLOSING",
        "REOPENING_QUIRK", "REOPENING", "OPENING", "OPENED", "CONFIGURED"
    )

    // An unset state has no ordinal, like a null enum.
    @JvmStatic
    fun ordinal(state: Int): Int = if (state == 0) throw NullPointerException("State is unset") else state - 1

    @JvmStatic
    fun describe(state: Int): String = names[ordinal(state)]
}
