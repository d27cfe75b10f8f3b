// Stand-in for the obfuscated androidx.core.widget.i_2, HandlerCompat's API 28+ helper that builds
// an asynchronous Handler.
package androidx.core.widget

import android.os.Handler
import android.os.Looper

object i_2 {
    fun b(looper: Looper): Handler = Handler.createAsync(looper)
}
