// Stand-in for Flutter's KeyChannelResponder: passes the framework's answer on to the callback.
package io.flutter.embedding.android

object KeyChannelResponder {
    @JvmStatic
    fun a(callback: KeyboardManager.Responder.OnKeyEventHandledCallback, handled: Boolean) {
        callback.onKeyEventHandled(handled)
    }
}
