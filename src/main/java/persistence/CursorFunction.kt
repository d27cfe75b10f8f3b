package persistence

/** Reads a query's result; [SQLiteEventStore.tryWithCursor] closes the cursor after it. */
fun interface CursorFunction {
    fun apply(cursor: android.database.Cursor): Any?
}
