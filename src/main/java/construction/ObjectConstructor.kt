package construction

/** Makes a new instance of one type for a deserializer. */
interface ObjectConstructor {
    fun createInstance(): Any
}
