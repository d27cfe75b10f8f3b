package messages

/** A result decoded from a message list: a value and the kind of result it is. */
data class ListResult(val value: Long?, val kind: ResultKind?)
