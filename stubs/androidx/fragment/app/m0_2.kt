// Stand-in for the obfuscated androidx.fragment.app.m0_2, a fragment host whose options menu
// must be rebuilt.
package androidx.fragment.app

open class m0_2 {
    var menuInvalidations = 0
        private set

    open fun invalidateMenu() {
        menuInvalidations++
    }
}
