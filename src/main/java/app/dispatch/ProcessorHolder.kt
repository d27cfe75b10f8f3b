package app.dispatch

/** The capture pipeline's handle on its processor, for work posted to the main thread. */
class ProcessorHolder(val processor: CaptureProcessor)
