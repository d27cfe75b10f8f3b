// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: only the messenger between
// the Dart side and the app.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
