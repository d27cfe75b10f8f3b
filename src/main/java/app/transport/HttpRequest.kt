package app.transport

import java.net.URL

/** One upload: requestBody goes to url as JSON, with apiKey when there is one. */
class HttpRequest(val url: URL, val apiKey: String?, val requestBody: Any)
