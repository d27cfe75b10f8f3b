package config

import options.ConfigOption
import options.MutableConfigOptions

/** Starts a config of the given kind on [builder] by recording that kind in it. */
class ConfigBuilder(builder: MutableConfigOptions, kind: Int) {
    init {
        builder.put(CONFIG_KIND, kind)
    }

    companion object {
        @JvmField
        val CONFIG_KIND = ConfigOption<Int>("config.kind")
    }
}
