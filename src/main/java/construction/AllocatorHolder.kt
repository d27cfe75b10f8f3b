package construction

import java.lang.reflect.Modifier
import sun.misc.Unsafe

/** Holds the allocator used for classes that have no usable no-args constructor. */
object AllocatorHolder {
    val allocator = UnsafeAllocator()

    /** Makes an instance without running any constructor, so every field keeps its zero value. */
    class UnsafeAllocator {
        private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").run {
            isAccessible = true
            get(null) as Unsafe
        }

        fun newInstance(type: Class<*>): Any {
            // Modifier.ABSTRACT is set on interfaces too.
            if (Modifier.isAbstract(type.modifiers)) {
                throw UnsupportedOperationException("Cannot allocate abstract class or interface $type")
            }
            return unsafe.allocateInstance(type)
        }
    }
}
