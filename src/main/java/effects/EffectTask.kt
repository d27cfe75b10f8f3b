package effects

import processing.SurfaceOutputHandle

/** An effect that draws into [surfaces]; once released, [update] closes them. */
class EffectTask(surfaces: List<SurfaceOutputHandle>) {
    private val surfaces = ArrayList(surfaces)
    var released = false

    fun update() {
        if (!released) return
        surfaces.forEach { it.close() }
        surfaces.clear()
    }
}
