package app.dispatch

import capture.CaptureException

/** The failure of the capture request with [requestId]. */
data class CaptureError(val requestId: Int, val exception: CaptureException)
