package processing

/** A processing node writing to [outputs]; once released, [update] invalidates them. */
class ProcessingTask(private val outputs: OutputMap) {
    var released = false

    fun update() {
        if (!released) return
        outputs.values.forEach { it.invalidate() }
        outputs.clear()
    }
}
