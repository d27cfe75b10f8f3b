package core

/** Told of each new frame in a reader, as the capture pipeline names it. */
typealias ImageAvailableListener = app.core.ImageAvailableListener
