package payload

/** Turns one payload into another, such as an event into its encoded bytes. */
interface Transformer {
    fun apply(p0: Any?): Any?
}
