/*
 * The launcher activity: a Flutter activity whose engine gets the Door that answers the Dart side.
 * On create it applies the overlay setting and lets the updater look for a release; opened from
 * the update notice (ACTION_INSTALL), it installs the update off the main thread.
 */
package com.quanemex.osrsoracle

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // No onClose: this door's "close" closes the overlay's panel.
        Door(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Watcher.apply(this)
        Updater.maybeNotify(this)
        install(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        install(intent)
    }

    private fun install(intent: Intent?) {
        if (intent?.action == Updater.ACTION_INSTALL) Thread { Updater.install(applicationContext) }.start()
    }
}
