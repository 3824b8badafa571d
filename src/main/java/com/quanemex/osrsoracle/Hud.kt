/*
 * The HUD drawn over the game: a second overlay window with its own Flutter view and engine
 * (entry point hudMain) and its own Door. Outside arrange mode and dialogs the window covers just
 * the union of the HUD's parts, so touches elsewhere reach the game; in arrange mode or with a
 * dialog open it covers the screen and takes touches, and a dialog blurs what is behind it where
 * the system allows cross-window blur. The shared state lives in the companion, for the Door.
 */
package com.quanemex.osrsoracle

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

class Hud(
    private val context: Context,
    private val onArrange: (Boolean) -> Unit,
) {
    companion object {
        /** Arrange mode: the HUD's parts are being moved. */
        @Volatile var editing = false
        /** The open dialog's id, or null. */
        @Volatile var dialog: String? = null
        /** Whether the overlay's panel is open. */
        @Volatile var panelOpen = false
        /** Whether the HUD window blurs what is behind it. */
        @Volatile var blurring = false
    }

    private val wm = context.getSystemService(WindowManager::class.java)
    private var engine: FlutterEngine? = null
    var door: Door? = null
        private set
    private var view: FlutterView? = null
    private val frame = FrameLayout(context)
    private var parts: Map<String, IntArray> = emptyMap()

    private val params = WindowManager.LayoutParams(
        0, 0,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    var shown = false
        private set

    private fun engine(): FlutterEngine {
        engine?.let { return it }
        val made = FlutterEngine(context)
        FlutterInjector.instance().flutterLoader()
            .let { made.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(it.findAppBundlePath(), "hudMain")) }
        door = Door(context, made.dartExecutor.binaryMessenger, onArrange = onArrange, onTick = { door?.changed() })
        engine = made
        return made
    }

    fun show() {
        val e = engine()
        if (shown) return
        val v = FlutterView(context, FlutterTextureView(context).apply { isOpaque = false })
        frame.addView(v, FrameLayout.LayoutParams(-1, -1))
        v.attachToFlutterEngine(e)
        view = v
        place()
        runCatching { wm.addView(frame, params) }.onSuccess { shown = true }
        e.lifecycleChannel.appIsResumed()
    }

    fun hide() {
        if (!shown) return
        engine?.lifecycleChannel?.appIsInactive()
        view?.detachFromFlutterEngine()
        frame.removeAllViews()
        view = null
        runCatching { wm.removeView(frame) }
        shown = false
        engine?.lifecycleChannel?.appIsPaused()
    }

    fun destroy() {
        hide()
        engine?.destroy()
        engine = null
        door = null
    }

    /** Each part's rectangle as left, top, width and height. */
    fun parts(sizes: Map<String, IntArray>) {
        parts = sizes
        layout()
    }

    /** Fit the window to the current state. */
    fun layout() {
        place()
        if (shown) runCatching { wm.updateViewLayout(frame, params) }
    }

    private fun place() {
        val whole = editing || dialog != null
        blurring = dialog != null && wm.isCrossWindowBlurEnabled
        val passThrough = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        if (whole) {
            params.x = 0; params.y = 0
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            params.flags = params.flags and passThrough.inv()
        } else {
            val rects = parts.values
            val left = rects.minOfOrNull { it[0] } ?: 0
            val top = rects.minOfOrNull { it[1] } ?: 0
            params.x = left; params.y = top
            params.width = (rects.maxOfOrNull { it[0] + it[2] } ?: 0) - left
            params.height = (rects.maxOfOrNull { it[1] + it[3] } ?: 0) - top
            params.flags = params.flags or passThrough
        }
        if (blurring) {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            params.blurBehindRadius = (24 * context.resources.displayMetrics.density).toInt()
        } else {
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
        }
    }
}
