// Stand-in for Flutter's KeyboardManager: only the callback by which a responder reports a key event.
package io.flutter.embedding.android

class KeyboardManager {
    interface Responder {
        fun interface OnKeyEventHandledCallback {
            fun onKeyEventHandled(canHandleEvent: Boolean)
        }
    }
}
