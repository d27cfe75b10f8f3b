package options

/** Option values that are filled in before [ConfigOptions.copyOf] freezes them. */
class MutableConfigOptions private constructor() : ConfigOptions(HashMap()) {
    fun <T> put(key: ConfigOption<T>, value: T) {
        values[key] = value
    }

    companion object {
        fun create(): MutableConfigOptions = MutableConfigOptions()
    }
}
