package metrics

/**
 * The dropped-event counts of one metrics window: [header] is the window (ms), [entries] the
 * [LogSourceMetrics] of each log source, [footer] the store's size in bytes, [namespace] the app.
 */
class ClientMetrics(val header: Any?, val entries: List<Any>, val footer: Any?, val namespace: String?) {
    data class LogSourceMetrics(val logSource: String, val drops: List<Pair<DropReason, Long>>)
}
