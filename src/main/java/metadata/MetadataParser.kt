/*
 * Locates the emoji metadata inside an OpenType font held in a ByteBuffer. It reads the table
 * directory to find the meta table, then that table's data maps to find the entry. It returns a
 * slice covering just that entry's bytes. It throws IOException when either lookup fails.
 */
package metadata

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Finds the emoji metadata in an OpenType font: the 'Emji' data map of its 'meta' table. */
object MetadataParser {
    private const val META_TAG = 0x6D657461
    private const val EMJI_TAG = 0x456D6A69
    private const val TABLE_DIRECTORY_SIZE = 12
    private const val TABLE_RECORD_SIZE = 16
    private const val META_HEADER_SIZE = 16
    private const val DATA_MAP_SIZE = 12

    @JvmStatic
    fun parse(buffer: ByteBuffer): MetadataList {
        // Absolute reads on a duplicate leave the caller's buffer as it was.
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        val start = font.position()
        // The table count is an unsigned 16-bit field, so masking with 0xFFFF keeps counts above
        // 32767 positive.
        val tableCount = font.getShort(start + 4).toInt() and 0xFFFF
        // Table records follow the 12-byte directory at 16 bytes each, so record 2 starts at start
        // + 12 + 32 = start + 44.
        val metaRecord = (0 until tableCount).map { start + TABLE_DIRECTORY_SIZE + it * TABLE_RECORD_SIZE }
            .firstOrNull { font.getInt(it) == META_TAG } ?: throw IOException("Cannot read metadata: no meta table")
        // A record's offset field, at +8, counts from the start of the font, not from the record.
        val meta = start + font.getInt(metaRecord + 8)
        // The number of data maps is read from 12 bytes into the meta header.
        for (i in 0 until font.getInt(meta + 12)) {
            val dataMap = meta + META_HEADER_SIZE + i * DATA_MAP_SIZE
            if (font.getInt(dataMap) == EMJI_TAG) {
                // Both the entry's offset (+4) and its length (+8) are relative to the meta table.
                val offset = meta + font.getInt(dataMap + 4)
                font.limit(offset + font.getInt(dataMap + 8)).position(offset)
                // slice() starts at the new position and stops at the new limit, so index 0 is the
                // entry's first byte. It shares content with the caller's buffer.
                return MetadataList(font.slice())
            }
        }
        throw IOException("Cannot read metadata: no Emji entry in the meta table")
    }
}
