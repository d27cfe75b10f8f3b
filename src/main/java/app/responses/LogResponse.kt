package app.responses

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.Reader

/** The backend's answer to an upload: how long to wait before the next one. */
class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads the JSON body; a missing wait is 0, a number may come as a string. */
        fun parse(reader: Reader): LogResponse = try {
            LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
        } catch (e: JSONException) {
            throw IOException("Malformed response", e)
        }
    }
}
