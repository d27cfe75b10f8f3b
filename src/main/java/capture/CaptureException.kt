package capture

/** A capture request that could not be completed. */
class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)
