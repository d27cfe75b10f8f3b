// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: only the sink of events bound for
// the Dart side.
package io.flutter.plugin.common

class EventChannel {
    interface EventSink {
        fun success(event: Any?)
    }
}
