/*
 * Draws a draggable floating logo in an overlay window pinned to the screen's bottom-end corner,
 * and can pulse it to ask for attention. Sizes come from dp() scaled by prefs.uiScale, and
 * restyle() must run before the first show(), so init calls it. place() works out the window
 * offset from the saved prefs position or the system-bar insets and clamps it to the screen. The
 * Drag listener shares params with place(), writes the offset back to prefs when a drag ends, and
 * calls onTap for a plain tap.
 */
package com.quanemex.osrsoracle

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.roundToInt

/**
 * The floating bubble. It is a transparent [WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY]
 * window with no background, holding the logo, a bright copy of it that pulses while the assistant
 * needs attention, and a small attention mark at the top-right.
 *
 * Tap opens the panel; drag moves it and remembers where it was left; an outside touch reported
 * at (0, 0) calls [onTouchElsewhere].
 */
class Bubble(
    private val context: Context,
    private val prefs: Prefs,
    private val onTap: () -> Unit,
    private val onTouchElsewhere: () -> Unit = {}
) {
    private val wm = context.getSystemService(WindowManager::class.java)!!

    // A getter, so density is read again on every use and follows configuration changes.
    private val density get() = context.resources.displayMetrics.density
    // Converts dp to px with the user's UI scale; at density 2 and uiScale 1, dp(52f) gives 104
    // px.
    private fun dp(v: Float) = (v * density * prefs.uiScale).roundToInt()

    /** Base mark (size set in [restyle]). */
    private val mark = ImageView(context).apply { setImageResource(R.drawable.logo) }

    /** Bright mark; alpha pulsed while the AI needs attention. */
    private val glow = ImageView(context).apply { setImageResource(R.drawable.logo_bright); alpha = 0f }

    /** Attention mark, top-right, shown when the assistant wants action. */
    private val needs = ImageView(context).apply { setImageResource(R.drawable.attention_mark); visibility = View.GONE }

    // Non-null exactly while the glow is pulsing; attention() uses this to tell whether a pulse is
    // already running.
    private var pulse: ValueAnimator? = null

    private val view = FrameLayout(context).apply {
        addView(mark)            // base mark.
        addView(glow)            // bright overlay, visible while attention pulses.
        addView(needs)           // attention mark if any.
        contentDescription = "Open OSRS Oracle"
        // Every touch on the bubble, including outside-touch reports, goes through one Drag
        // instance.
        setOnTouchListener(Drag())
    }

    // With BOTTOM|END gravity, x and y are distances from the right and bottom edges, not from the
    // top-left.
    private val params = WindowManager.LayoutParams(
        0, 0,                                       // size set in restyle
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        // NOT_FOCUSABLE: still receives touches in its own bounds, but no focus, so the IME is
        // never raised and you can type into other apps over it.
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.BOTTOM or Gravity.END }

    // True only after WindowManager.addView succeeded, so updateViewLayout and removeView are only
    // tried on an attached view.
    var shown = false
        private set

    init {
        restyle()
    }

    /** Current bubble diameter in px. */
    val size: Int get() = params.width
    /** Current offset of the bubble from the bottom-end corner of the screen. */
    val x: Int get() = params.x
    val y: Int get() = params.y

    /** Dark look when the theme is Dark or RuneScape, or otherwise when the system is in night mode. */
    private fun dark(): Boolean = when (prefs.theme) {
        "dark", "runescape" -> true
        "light" -> false
        else -> (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    /** Resize for the current UI scale and re-place the window; persists nothing. */
    fun restyle() {
        val size = dp(52f)
        view.background = null
        view.elevation = 0f
        // Glow sits exactly on the mark so they align; the attention mark hugs the top-right.
        for (v in listOf(mark, glow)) v.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        val stem = dp(24f)
        // Integer math: a 48 px stem gives 48*163/451 = 17 px wide.
        val rw = stem * 163 / 451          // keeps the attention image's 163:451 proportion.
        needs.layoutParams = FrameLayout.LayoutParams(rw, stem, Gravity.TOP or Gravity.END)
        params.width = size; params.height = size
        place()
        // A detached view has no layout to update, so the new params wait for the next show().
        if (shown) runCatching { wm.updateViewLayout(view, params) }
    }

    /** Pulse the glow + show/hide the attention mark based on AI attention state. */
    fun attention(on: Boolean, act: Boolean = false) {
        // The attention mark is updated before the early return, so it can change while the pulse
        // state stays the same.
        needs.visibility = if (act) View.VISIBLE else View.GONE
        // Returns when the requested state already matches, so repeated calls never restart the
        // animation.
        if (on == (pulse != null)) return
        pulse?.cancel(); pulse = null
        // Turning off fades the glow out over 250 ms instead of snapping it to zero.
        if (!on) { glow.animate().alpha(0f).setDuration(250).start(); return }
        pulse = ValueAnimator.ofFloat(0f, 1f).apply {
            // REVERSE with INFINITE runs 0→1→0 forever, so one full glow cycle lasts 1400 ms.
            duration = 700; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val v = it.animatedValue as Float
                glow.alpha = v
                // The attention mark swells up to 1.12× in step with the glow.
                needs.scaleX = 1f + 0.12f * v; needs.scaleY = 1f + 0.12f * v
            }
            start()
        }
    }

    private fun place() {
        val bounds = wm.currentWindowMetrics.bounds
        val ins = wm.currentWindowMetrics.windowInsets.getInsets(
            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        // A window wider than the screen gives a negative range, so the bound is floored at 0 to
        // keep coerceIn valid.
        val maxX = (bounds.width() - params.width).coerceAtLeast(0)
        val maxY = (bounds.height() - params.height).coerceAtLeast(0)
        // A negative saved position means none was saved; the bubble then sits 16 dp inside the
        // right system bar or cutout inset.
        params.x = (if (prefs.bubbleX >= 0) prefs.bubbleX else ins.right + dp(16f)).coerceIn(0, maxX)
        params.y = (if (prefs.bubbleY >= 0) prefs.bubbleY else ins.bottom + dp(16f)).coerceIn(0, maxY)
    }

    fun show() {
        if (shown) return
        place()
        // shown is set inside the runCatching, so a failed addView leaves the bubble marked
        // hidden.
        runCatching { wm.addView(view, params); shown = true }
    }

    fun hide() {
        if (!shown) return
        runCatching { wm.removeView(view) }
        // Marked hidden even if removeView threw, so a later show() can try to add the view again.
        shown = false
    }

    /** Tap opens the panel; a real drag (past tap slop) moves and saves it instead. */
    private inner class Drag : View.OnTouchListener {
        private var downX = 0f; private var downY = 0f
        private var startX = 0; private var startY = 0
        private var dragging = false
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The finger and window positions at press time; MOVE works from these, not
                    // from the previous event.
                    downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y
                    dragging = false
                    // brief press feedback so the tap reads as a touch
                    v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start()
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    // Once the finger passes the touch slop on either axis, dragging stays on
                    // until the next DOWN.
                    if (!dragging && (kotlin.math.abs(dx) > slop || kotlin.math.abs(dy) > slop)) dragging = true
                    if (dragging) {
                        val bounds = wm.currentWindowMetrics.bounds
                        // Subtracted because x counts from the right edge: moving the finger 30 px
                        // right from x=100 gives x=70.
                        params.x = (startX - dx).roundToInt().coerceIn(0, (bounds.width() - params.width).coerceAtLeast(0))
                        params.y = (startY - dy).roundToInt().coerceIn(0, (bounds.height() - params.height).coerceAtLeast(0))
                        runCatching { wm.updateViewLayout(view, params) }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    // Only a finished drag saves the position, so later place() calls bring the
                    // bubble back to where it was left.
                    if (dragging) { prefs.bubbleX = params.x; prefs.bubbleY = params.y }
                    else if (e.actionMasked == MotionEvent.ACTION_UP) {
                        if (prefs.store.getBoolean("haptics", true)) v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                        onTap()
                    }
                }
                // Only an outside event reported at exactly (0, 0) calls onTouchElsewhere.
                MotionEvent.ACTION_OUTSIDE -> if (e.rawX == 0f && e.rawY == 0f) onTouchElsewhere()
            }
            // Consuming every event, DOWN included, is what makes the following MOVE and UP events
            // reach this listener.
            return true
        }
    }
}
