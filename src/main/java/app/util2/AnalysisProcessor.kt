package app.util2

/** The analysis use case's state: whether it is bound, and how frames must be turned. */
class AnalysisProcessor {
    // Read on the analysis thread, changed when the use case is bound or unbound.
    @Volatile
    var isAttached = false
    var rotationApplied = false
    var relativeRotation = 0
}
