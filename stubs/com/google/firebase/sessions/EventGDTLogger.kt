// Stand-in for Firebase Sessions' EventGDTLogger: encodes a session event for the transport.
package com.google.firebase.sessions

import org.json.JSONObject

class EventGDTLogger {
    companion object {
        /** The UTF-8 JSON encoding of [event]. */
        @JvmStatic
        fun a(logger: EventGDTLogger, event: SessionEvent): ByteArray =
            JSONObject().put("eventType", event.eventType).put("sessionId", event.sessionId).toString().toByteArray()
    }
}
