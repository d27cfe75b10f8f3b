package persistence

/** Reads a query's result; [SQLiteEventStore.tryWithCursor] closes the cursor after it. */
fun interface CursorFunction {
    fun apply(c: android.database.Cursor): Any?
}
