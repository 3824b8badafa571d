/*
 * Stand-in for Flutter's FlutterView: a view that shows one engine's output while attached to it.
 */
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context, textureView: FlutterTextureView) : FrameLayout(context) {
    var attachedFlutterEngine: FlutterEngine? = null
        private set

    init {
        addView(textureView, LayoutParams(-1, -1))
    }

    fun attachToFlutterEngine(engine: FlutterEngine) { attachedFlutterEngine = engine }

    fun detachFromFlutterEngine() { attachedFlutterEngine = null }
}
