// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: no Dart VM, only its executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
