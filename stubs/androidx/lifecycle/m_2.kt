// Stand-in for the obfuscated androidx.lifecycle.m_2, the lifecycle events.
package androidx.lifecycle

enum class m_2 { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY }
