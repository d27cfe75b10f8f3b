// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: hands a call from the Dart side
// to the handler set for its channel name and the answer back through result; no byte codec.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    // Like Flutter, a channel without handler answers as not implemented.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
