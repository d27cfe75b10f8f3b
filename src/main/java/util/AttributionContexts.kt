package util

import android.content.Context

/** Attribution tags of contexts; API 30+, callers check the level. */
object AttributionContexts {
    fun getAttributionTag(context: Context): String? = context.attributionTag

    fun createAttributionContext(context: Context, tag: String?): Context =
        context.createAttributionContext(tag)
}
