package priority

/** The stored number of each [Priority]. */
object PriorityMapping {
    fun valueOf(value: Int): Priority = when (value) {
        0 -> Priority.DEFAULT
        1 -> Priority.VERY_LOW
        2 -> Priority.HIGHEST
        else -> throw IllegalArgumentException("Unknown Priority for value $value")
    }
}
