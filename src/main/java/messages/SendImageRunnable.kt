package messages

// format is the payload's StreamImageFormat ordinal; the sink needs only the data.
class SendImageRunnable(private val handler: ImageStreamHandler, private val data: Map<String, Any?>, format: Int) :
    Runnable {
    override fun run() {
        handler.eventSink?.success(data)
    }
}
