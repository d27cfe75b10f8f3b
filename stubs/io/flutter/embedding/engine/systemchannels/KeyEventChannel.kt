// Stand-in for Flutter's KeyEventChannel: only the handler of the framework's answer to a key event.
package io.flutter.embedding.engine.systemchannels

class KeyEventChannel {
    interface EventResponseHandler {
        fun onFrameworkResponse(handled: Boolean)
    }
}
