/*
 * Hosts a Flutter UI in a system overlay window placed next to a floating bubble. The engine is
 * made lazily on the first show and kept across hide and show, so the Dart side keeps its state
 * between openings. Each show builds a fresh FlutterView inside one long-lived frame, attaches it
 * to the engine and adds the frame to the WindowManager; hide undoes this and reports the engine
 * inactive, then paused. destroy hides first and then frees the engine. The Door made with the
 * engine carries messages to Dart and is given hide, so Dart can close the panel.
 */
package com.quanemex.osrsoracle

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import kotlin.math.roundToInt

/**
 * The add-on panel, drawn over every other app: a Flutter view running the
 * overlayMain entrypoint in its own engine, placed beside the bubble.
 */
class Panel(
    private val context: Context,
    private val prefs: Prefs,
    private val onArrange: (Boolean) -> Unit,
    private val onShown: (Boolean) -> Unit = {},
) {
    private val wm = context.getSystemService(WindowManager::class.java)
    private val density get() = context.resources.displayMetrics.density

    private var engine: FlutterEngine? = null
    var door: Door? = null
        private set
    private var view: FlutterView? = null
    // The frame is the window's root and outlives every FlutterView: views come and go inside it,
    // so WindowManager only ever adds, updates or removes this one object.
    private val frame = object : FrameLayout(context) {
        // Back is handed to the panel instead of the app underneath.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // Both down and up are consumed so the app underneath never sees Back; only the up
                // event reaches the door, so one press acts once.
                if (event.action == KeyEvent.ACTION_UP) door?.back()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }

    // Size starts at zero and place sets it before every add or update. FLAG_NOT_TOUCH_MODAL lets
    // touches outside the panel fall through to the apps below, and gravity BOTTOM or END makes x
    // count from the right edge and y from the bottom.
    private val params = WindowManager.LayoutParams(
        0,
        0,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        android.graphics.PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.BOTTOM or Gravity.END }

    var shown = false
        private set

    private fun engine(): FlutterEngine {
        engine?.let { return it }
        val made = FlutterEngine(context)
        FlutterInjector.instance().flutterLoader()
            .let { made.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(it.findAppBundlePath(), "overlayMain")) }
        door = Door(context, made.dartExecutor.binaryMessenger, { hide() }, onArrange)
        engine = made
        return made
    }

    /** Show the panel beside the bubble, or move it there if it is already shown. */
    fun show(bubbleX: Int, bubbleY: Int, bubble: Int) {
        val e = engine()
        place(bubbleX, bubbleY, bubble)
        if (!shown) {
            val textureView = FlutterTextureView(context).apply { isOpaque = false }
            val v = FlutterView(context, textureView)
            frame.addView(v, FrameLayout.LayoutParams(-1, -1))
            v.attachToFlutterEngine(e)
            view = v
            // shown flips only when addView succeeds, for example not when the overlay permission
            // is missing, and onShown(true) is sent only then. A failed add takes its view back out.
            runCatching { wm.addView(frame, params) }.onSuccess { shown = true }
                .onFailure { v.detachFromFlutterEngine(); frame.removeAllViews(); view = null }
            if (shown) onShown(true)
            e.lifecycleChannel.appIsResumed()
        } else {
            runCatching { wm.updateViewLayout(frame, params) }
        }
        // Sent on every show, whether the panel was just added or only moved.
        door?.changed()
    }

    fun hide() {
        // A second hide does nothing, so onShown(false) is sent once per showing.
        if (!shown) return
        engine?.lifecycleChannel?.appIsInactive()
        view?.detachFromFlutterEngine()
        frame.removeAllViews()
        view = null
        runCatching { wm.removeView(frame) }
        shown = false
        onShown(false)
        engine?.lifecycleChannel?.appIsPaused()
    }

    fun destroy() {
        hide()
        engine?.destroy()
        engine = null
    }

    private fun place(bx: Int, by: Int, bubble: Int) {
        val m = wm.currentWindowMetrics
        val bounds = m.bounds
        val insets = m.windowInsets.getInsets(
            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
        )
        // gap separates panel from bubble and margin keeps it off the screen edges, both 10dp and
        // 12dp turned into pixels.
        val gap = (10 * density).roundToInt()
        val margin = (12 * density).roundToInt()
        val workW = bounds.width() - insets.left - insets.right
        val workH = bounds.height() - insets.top - insets.bottom - margin * 2
        // At most 380dp wide, narrower when the working width minus both margins is smaller.
        params.width = minOf((380 * density).roundToInt(), workW - margin * 2)
        // Open on the side of the bubble with more room; when that side is too
        // short for the panel, take the full working height instead.
        val spaceBelow = bounds.height() - by - bubble
        val below = by < spaceBelow
        val side = if (below) spaceBelow - gap - insets.top else by - gap - insets.bottom
        val avail = side - margin
        params.height = minOf((760 * density).roundToInt(), if (avail > 280 * density) avail else workH)
        params.x = bx.coerceIn(
            insets.right + margin,
            (bounds.width() - params.width - insets.left - margin).coerceAtLeast(insets.right + margin),
        )
        val want = when {
            avail > 280 * density && below -> by + bubble + gap
            avail > 280 * density -> by - gap - params.height
            // No comfortable side: open from the bottom edge, never off-screen.
            else -> insets.bottom + margin
        }
        // Clamped the same way, so a tall panel still starts at least a margin above the bottom
        // inset.
        params.y = want.coerceIn(
            insets.bottom + margin,
            (bounds.height() - params.height - insets.top - margin)
                .coerceAtLeast(insets.bottom + margin),
        )
    }
}
