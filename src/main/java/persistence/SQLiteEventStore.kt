/*
 * Keeps pending events and dropped-event counts in four SQLite tables, opened lazily through one
 * SQLiteOpenHelper. recordDroppedEvent adds to a per-source, per-reason counter row, creating the
 * row on first use. runCriticalSection wraps work in a single transaction. tryWithCursor closes a
 * query's cursor however the reading ends.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason
import synchronization.CriticalSection

/**
 * The event store on SQLite. A null [name] keeps the database in memory.
 */
class SQLiteEventStore(
    val context: Context,
    val clock: Clock,
    val config: EventStoreConfig,
    name: String?
) : EventStore, MetricsStore {

    /**
     * Schema version 1; onCreate runs only when the database is first created, and that is when
     * the metrics start time is stamped.
     */
    private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
            db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
            // The metrics window starts when the store is created.
            db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * The first call creates or opens the database, so onCreate may run here.
     */
    fun openDatabase(): SQLiteDatabase = helper.writableDatabase

    /** Adds [count] to the drops kept for (logSource, reason); inside a caller's transaction too. */
    fun recordDroppedEvent(count: Int, reason: DropReason, logSource: String?) {
        val db = openDatabase()
        // "IS ?" is used instead of "= ?" so that a null log source matches its stored null row.
        val update = db.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source IS ? AND reason = ?"
        )
        update.bindLong(1, count.toLong())
        if (logSource == null) update.bindNull(2) else update.bindString(2, logSource)
        update.bindLong(3, reason.number.toLong())
        // Update first, insert only when no row matched. For example, 3 drops then 2 for the same
        // source and reason leave one row holding 5.
        if (update.executeUpdateDelete() == 0) {
            db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf<Any?>(logSource, reason.number, count))
        }
    }

    /** Runs [section] inside one transaction, which commits when the section returns. */
    fun runCriticalSection(section: CriticalSection): Any? {
        val db = openDatabase()
        db.beginTransaction()
        try {
            // If the section throws, setTransactionSuccessful is skipped and endTransaction rolls
            // everything back.
            val result = section.runInTransaction()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * The cursor is closed even when fn throws, and fn's result is returned unchanged.
         */
        @JvmStatic
        fun tryWithCursor(cursor: Cursor, fn: CursorFunction): Any? {
            try {
                return fn.apply(cursor)
            } finally {
                cursor.close()
            }
        }
    }
}
