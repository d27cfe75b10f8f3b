package app.transport

import com.google.firebase.encoders.DataEncoder

/** How requests are uploaded: the read timeout in ms and the encoder of request bodies. */
class TransportBackend(val readTimeout: Int, val encoder: DataEncoder = JsonDataEncoder())
