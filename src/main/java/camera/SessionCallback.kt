package camera

/** A session that is also its own close callback. */
interface SessionCallback {
    fun onClosed(session: SessionCallback)
}
