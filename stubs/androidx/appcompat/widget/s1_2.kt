// Stand-in for the obfuscated androidx.appcompat.widget.s1_2, AppCompat's shared drawable manager;
// it loads drawables through the context, as ContextCompat.getDrawable does on API 21+.
package androidx.appcompat.widget

import android.content.Context
import android.graphics.drawable.Drawable

class s1_2 {
    fun c(context: Context, id: Int): Drawable? = context.getDrawable(id)

    companion object {
        private val instance = s1_2()

        @JvmStatic
        fun b(): s1_2 = instance
    }
}
