package reflection

import java.lang.reflect.Constructor

/** Reflection helpers for the object constructors. */
object ReflectionHelper {
    /** Whether this runtime meets the Java >= 9 precondition of the reflection access checks. */
    val preconditions: Boolean = Runtime.version().feature() >= 9

    /** Names a constructor as "<class name>#<simple name>(<parameter types>)". */
    fun constructorToString(constructor: Constructor<*>): String {
        val type = constructor.declaringClass
        return type.name + "#" + type.simpleName +
            constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
    }
}
