package app.core

import java.net.URL

/** The outcome of one upload: HTTP status, where a redirect points, and how long to wait. */
data class BackendResponse(val statusCode: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
