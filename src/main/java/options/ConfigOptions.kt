package options

/** Read-only option values keyed by [ConfigOption]. */
open class ConfigOptions internal constructor(internal val values: MutableMap<ConfigOption<*>, Any?>) {
    // put only accepts a value of the key's type, so the cast holds.
    @Suppress("UNCHECKED_CAST")
    fun <T> retrieve(key: ConfigOption<T>): T? = values[key] as T?

    companion object {
        // A snapshot: later puts on the source do not reach the copy.
        fun copyOf(source: MutableConfigOptions): ConfigOptions = ConfigOptions(HashMap(source.values))
    }
}
