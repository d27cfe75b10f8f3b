package reflection

import java.lang.reflect.Constructor

/** Reflection helpers for the object constructors. */
object ReflectionHelper {
    /** Names a constructor as "<class name>#<simple name>(<parameter types>)". */
    fun constructorToString(constructor: Constructor<*>): String {
        val type = constructor.declaringClass
        return type.name + "#" + type.simpleName +
            constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
    }
}
