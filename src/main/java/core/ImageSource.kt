package core

/** A frame reader, as the capture pipeline names it. */
typealias ImageSource = app.core.ImageReaderProxy
