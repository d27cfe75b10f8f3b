package metrics

import android.graphics.Typeface
import metadata.MetadataList

/** Builder of [ClientMetrics]; a loaded emoji font carries its typeface and metadata in it. */
class DataHolder() {
    var header: Any? = null
    var entries: MutableList<Any>? = null
    var footer: Any? = null
    var namespace: String? = null
    var typeface: Typeface? = null
    var metadata: MetadataList? = null

    constructor(typeface: Typeface, metadata: MetadataList) : this() {
        this.typeface = typeface
        this.metadata = metadata
    }
}
