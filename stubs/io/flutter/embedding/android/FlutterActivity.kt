// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: on create it starts an engine
// and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    // Where apps register their channels; the stand-in has no generated plugins to add first.
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
