/*
 * Stand-in for Flutter's FlutterActivity: makes an engine on create, lets the subclass configure
 * it, runs the Dart entry point "main" and shows a FlutterView attached to the engine; reports the
 * activity's lifecycle to the engine and destroys it with the activity.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"),
        )
        setContentView(FlutterView(this, FlutterTextureView(this)).apply { attachToFlutterEngine(engine) })
    }

    override fun onResume() {
        super.onResume()
        flutterEngine?.lifecycleChannel?.appIsResumed()
    }

    override fun onPause() {
        flutterEngine?.lifecycleChannel?.appIsInactive()
        super.onPause()
    }

    override fun onStop() {
        flutterEngine?.lifecycleChannel?.appIsPaused()
        super.onStop()
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
