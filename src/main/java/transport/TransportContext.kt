/*
 * Identifies a group of events by backend name, priority and extras. The extras are compared by
 * content, so equal contexts work as one map key.
 */
package transport

import androidx.appcompat.widget.s2_2
import priority.Priority

/** The backend, priority and extras that a group of events is uploaded with. */
class TransportContext(val backendName: String, val priority: Priority, val extras: ByteArray?) {
    /**
     * Arrays are compared with contentEquals, so two contexts with equal extras bytes match, and
     * two null extras match each other.
     */
    override fun equals(other: Any?): Boolean =
        other is TransportContext && backendName == other.backendName && priority == other.priority &&
            extras contentEquals other.extras

    /**
     * Uses the same three fields as equals, with contentHashCode for the bytes.
     */
    override fun hashCode(): Int = (backendName.hashCode() * 31 + priority.hashCode()) * 31 + extras.contentHashCode()

    override fun toString(): String = "TransportContext($backendName, $priority, ${extras?.contentToString()})"

    companion object {
        @JvmStatic
        fun builder(): s2_2 = s2_2()
    }
}
