// Stand-in for the obfuscated androidx.appcompat.widget.s2_2, which this code uses as the builder
// of a TransportContext and, elsewhere, as a holder of pending outputs in O.
package androidx.appcompat.widget

import priority.Priority
import transport.TransportContext

class s2_2 {
    private var backendName: String? = null

    @JvmField
    var O: Any? = null

    @JvmField
    var N: ByteArray? = null

    fun S(backendName: String?): s2_2 {
        this.backendName = backendName
        return this
    }

    fun p(): TransportContext {
        val name = backendName ?: throw IllegalStateException("Missing required property: backendName")
        val priority = O as? Priority ?: throw IllegalStateException("Missing required property: priority")
        return TransportContext(name, priority, N)
    }
}
