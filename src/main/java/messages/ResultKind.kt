package messages

/** The kind of a decoded list result; [raw] is its number in the message. */
enum class ResultKind(val raw: Int) {
    SUCCESS(0), FAILURE(1), CANCELLED(2)
}
