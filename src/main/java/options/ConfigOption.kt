package options

/** A key of [ConfigOptions]; [T] is the type of the value stored under it. Keys match by identity. */
class ConfigOption<T>(val id: String)
