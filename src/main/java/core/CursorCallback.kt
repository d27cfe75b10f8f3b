package core

import android.database.Cursor
import android.database.DatabaseUtils
import metrics.ClientMetrics
import metrics.DataHolder
import metrics.DropReason
import persistence.CursorFunction
import persistence.SQLiteEventStore

/**
 * Reads a query of [store] into [map] and [holder]. Kind 8 reads the rows (log_source, reason,
 * events_dropped_count) of log_event_dropped and builds their [ClientMetrics].
 */
class CursorCallback(
    private val store: SQLiteEventStore,
    private val map: MutableMap<Any, Any>,
    private val holder: DataHolder,
    private val kind: Int
) : CursorFunction {
    @Suppress("UNCHECKED_CAST")
    override fun apply(cursor: Cursor): Any? {
        if (kind != 8) throw IllegalArgumentException("Unknown cursor kind $kind")
        while (cursor.moveToNext()) {
            val reason = DropReason.entries.first { it.number == cursor.getInt(1) }
            val drops = map.getOrPut(cursor.getString(0)) { ArrayList<Pair<DropReason, Long>>() }
            (drops as MutableList<Pair<DropReason, Long>>).add(reason to cursor.getLong(2))
        }
        for ((source, drops) in map) {
            holder.entries!!.add(ClientMetrics.LogSourceMetrics(source as String, drops as List<Pair<DropReason, Long>>))
        }
        val database = store.openDatabase()
        val lastUpload = DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        holder.header = lastUpload..store.clock.now()
        holder.footer = DatabaseUtils.longForQuery(database, "PRAGMA page_count", null) * database.pageSize
        holder.namespace = store.context.packageName
        return ClientMetrics(holder.header, holder.entries!!, holder.footer, holder.namespace)
    }
}
