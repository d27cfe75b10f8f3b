package location

/** Receives a found location, or null when none was found. */
fun interface LocationCallback {
    fun invoke(location: Any?)
}
