// Stand-in for the obfuscated androidx.fragment.app.e0_2, an unchecked exception that this code
// throws when an operation cannot go on (e.g. "ImageAnalysis is detached").
package androidx.fragment.app

class e0_2(message: String? = null) : RuntimeException(message)
