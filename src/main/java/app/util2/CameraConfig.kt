/*
 * Holds a camera configuration's options and the typed keys under which its three providers are
 * stored.
 */
package app.util2

import options.ConfigOption
import options.ConfigOptions
import providers.CameraFactoryProvider
import providers.SurfaceManagerProvider
import providers.UseCaseConfigFactoryProvider

/** An immutable camera configuration; [options] holds the providers under the keys below. */
class CameraConfig(val options: ConfigOptions) {
    /**
     * JvmField makes each key a plain static field for Java callers; its string id names the
     * option inside ConfigOptions.
     */
    companion object {
        @JvmField
        val CAMERA_FACTORY_PROVIDER = ConfigOption<CameraFactoryProvider>("camera.cameraFactoryProvider")

        @JvmField
        val SURFACE_MANAGER_PROVIDER = ConfigOption<SurfaceManagerProvider>("camera.surfaceManagerProvider")

        @JvmField
        val USE_CASE_CONFIG_FACTORY_PROVIDER =
            ConfigOption<UseCaseConfigFactoryProvider>("camera.useCaseConfigFactoryProvider")
    }
}
