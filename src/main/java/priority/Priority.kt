package priority

/** How urgently a transport's events are uploaded. */
enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
