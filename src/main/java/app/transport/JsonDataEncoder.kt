package app.transport

import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.EncodingException
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer
import java.io.Writer

/** Writes maps, lists, JSON objects and primitives as JSON. */
class JsonDataEncoder : DataEncoder {
    override fun encode(o: Any, writer: Writer) {
        writer.write(encode(o))
        // Callers may neither flush nor close the writer.
        writer.flush()
    }

    // JSONStringer (which, unlike toString, reports NaN) writes values only inside an array or
    // object: the body is an array's only element, and the brackets are cut off.
    override fun encode(o: Any): String = try {
        JSONStringer().array().value(JSONObject.wrap(o)).endArray().toString().let { it.substring(1, it.length - 1) }
    } catch (e: JSONException) {
        throw EncodingException("Cannot encode ${o.javaClass.name} as JSON", e)
    }
}
