package metadata

import java.nio.ByteBuffer

/** The emoji metadata that a font carries in the Emji entry of its meta table. */
data class MetadataList(val data: ByteBuffer)
