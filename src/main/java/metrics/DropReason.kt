package metrics

/** Why events were dropped; [number] is what the store keeps. */
enum class DropReason(val number: Int) {
    UNKNOWN(0), MESSAGE_TOO_OLD(1), CACHE_FULL(2), PAYLOAD_TOO_BIG(3), MAX_RETRIES(4), INVALID_PAYLOAD(5), SERVER_ERROR(6)
}
