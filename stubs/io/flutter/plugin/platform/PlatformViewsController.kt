// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: only the deferred
// UI-thread job that c() runs, which applies the overlay updates queued since the last frame.
package io.flutter.plugin.platform

class PlatformViewsController {
    val pendingOverlays: MutableList<Runnable> = ArrayList()

    companion object {
        @JvmStatic
        fun c(controller: PlatformViewsController) {
            val updates = ArrayList(controller.pendingOverlays)
            controller.pendingOverlays.clear()
            updates.forEach { it.run() }
        }
    }
}
