package payload

/** Turns one payload into another, such as an event into its encoded bytes. */
interface Transformer {
    fun apply(input: Any?): Any?
}
