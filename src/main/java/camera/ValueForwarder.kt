package camera

/** Republishes each value that an observed source emits. */
fun interface ValueForwarder {
    fun onNewValue(value: Any?)
}
