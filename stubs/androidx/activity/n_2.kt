// Stand-in for the obfuscated androidx.activity.n_2, which holds the runnable (M) waiting for the
// next frame.
package androidx.activity

class n_2 {
    @JvmField var M: Runnable? = null
}
