/*
 * Answers calls from the Flutter side on this channel by method name and routes each one to the
 * watcher, the HUD callbacks, preferences, screen capture, reminders, the chat log or the updater.
 * Each call gets a value, null or notImplemented. Slow reads and update work run on a fresh thread
 * and post their answer back through the main looper, because Flutter replies belong on the
 * platform thread. The state map, built from preferences plus live flags, answers "state" and
 * "set" and is also pushed unasked by changed(). Whether onClose is set decides if this instance
 * serves the host's panel or the overlay's.
 */
package com.quanemex.osrsoracle

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import com.quanemex.osrsoracle.screen.Capture
import com.quanemex.osrsoracle.screen.ChatLog
import com.quanemex.osrsoracle.screen.Loadout

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Method channel between the Flutter panel and the native side: shows or
 * hides the window and moves data across the channel.
 */
class Door(
    private val context: Context,
    messenger: BinaryMessenger,
    /** When set, closes the host's panel; otherwise the overlay's panel is closed. */
    private val onClose: (() -> Unit)? = null,
    /** When set, the HUD edit bar turns arrange mode on or off through it. */
    private val onArrange: ((Boolean) -> Unit)? = null,
    /** When set, called on each HUD tick. */
    private val onTick: (() -> Unit)? = null,
) {
    /**
     * Read by state(), and written by "set" and by the frame-saving notice.
     */
    private val prefs = Prefs(context)
    /**
     * The Dart side must open a channel with this same name for calls to reach this handler.
     */
    val channel: MethodChannel = MethodChannel(messenger, "oracle")

    init {
        // Every branch must reply exactly once; the threaded branches reply later from the main
        // looper instead of before returning.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "state" -> result.success(state())
                "close" -> {
                    // The same close rule is repeated in "screen.saveFrame": the host callback
                    // wins, and the watcher's panel is closed only without it.
                    if (onClose != null) onClose.invoke()
                    else Watcher.current?.closePanel()
                    result.success(null)
                }
                "hud.done" -> { onArrange?.invoke(false); result.success(null) }
                "hud.edit" -> { onArrange?.invoke(true); result.success(null) }
                "hud.tick" -> { onTick?.invoke(); result.success(null) }
                "dialog.show" -> {
                    // The argument must be a bare string, the dialog's id.
                    Watcher.current?.showDialog(call.arguments as String)
                    result.success(null)
                }
                "dialog.answer" -> {
                    // A missing id throws; "yes" counts only when it is exactly true, so a missing
                    // or null value answers no.
                    Watcher.current?.answerDialog(
                        call.argument<String>("id")!!,
                        call.argument<Boolean>("yes") == true
                    )
                    result.success(null)
                }
                "set" -> {
                    // The name is required, while the value may be null and is stored as given.
                    val name = call.argument<String>("name")!!
                    prefs.set(name, call.argument("value"))
                    // The overlay setting is applied at once.
                    if (name == "overlay") Watcher.apply(context)
                    // Replies with the fresh state so the panel can redraw without a second call.
                    result.success(state())
                }
                "hud.parts" -> {
                    // Each part's rectangle as four numbers, handed to the watcher.
                    @Suppress("UNCHECKED_CAST")
                    val sizes = call.arguments as Map<String, List<Number>>
                    // Each list needs at least four numbers; any extra ones are ignored and
                    // fractions are truncated, so [10.7, 20, 300, 40.9] becomes 10, 20, 300, 40.
                    Watcher.current?.hudParts(sizes.mapValues {
                        IntArray(4) { i -> it.value[i].toInt() }
                    })
                    result.success(null)
                }
                "screen.start" -> {
                    // Put the panel away, then start the screen capture.
                    onClose?.invoke()
                    // Unlike "close", nothing falls back to the watcher when onClose is unset.
                    Capture.start(context)
                    result.success(null)
                }
                "screen.saveFrame" -> {
                    // Keep the current frame for tuning; when the panel is closed
                    // first, wait a moment so the frame no longer shows it.
                    val close = call.argument<Boolean>("close") == true
                    if (close) { if (onClose != null) onClose.invoke() else Watcher.current?.closePanel() }
                    // uptimeMillis is a monotonic clock: with close set at uptime 50000 the
                    // deadline is 50700, and without it the deadline is now, so no wait is asked
                    // for.
                    val deadline = SystemClock.uptimeMillis() + if (close) 700 else 0
                    Thread {
                        // Any exception becomes null, which leads to the failure notice below.
                        val file = runCatching { Loadout.saveFrame(context, deadline) }.getOrNull()
                        // Leave a notice with the outcome for the tool that asked.
                        val notice = if (file != null) "Saved ${file.name} for tuning"
                            else "No frame to save: open the game with screen reading on"
                        // Stored as "<wall-clock millis>|<text>" under a fixed key rather than
                        // returned.
                        prefs.set("plugin.setups.notice", "${System.currentTimeMillis()}|$notice")
                        // The reply is the saved file's path, or null when nothing was saved.
                        Handler(Looper.getMainLooper()).post { result.success(file?.path) }
                    }.start()
                }
                "screen.stop" -> { Capture.stop(context); result.success(null) }
                "remind.set" -> {
                    // id, at, title and text are required and throw when missing; "every" defaults
                    // to 0. Numbers are taken as Number because the codec sends Dart ints as
                    // Integer or Long depending on their size.
                    Reminders.set(
                        context, call.argument("id")!!, call.argument<Number>("at")!!.toLong(),
                        call.argument("title")!!, call.argument("text")!!,
                        call.argument<Number>("every")?.toLong() ?: 0L,
                    )
                    result.success(null)
                }
                "remind.cancel" -> {
                    // The argument is the bare reminder id.
                    Reminders.cancel(context, call.arguments as String)
                    result.success(null)
                }
                "inventory.read" -> {
                    // Read the backpack off the main thread and answer when done.
                    Thread {
                        // A failure is folded into a map with an "error" key, so the caller always
                        // receives a map.
                        val state = runCatching { Loadout.readInventory(context) }
                            .getOrElse { mapOf("error" to "Could not read the inventory: ${it.message}") }
                        Handler(Looper.getMainLooper()).post { result.success(state) }
                    }.start()
                }
                "equip.read" -> {
                    // Reading takes a moment, so it happens off the main thread
                    // and answers when it has.
                    Thread {
                        // The same pattern as the inventory read: a map on success, or an "error"
                        // map on failure.
                        val state = runCatching { Loadout.read(context) }
                            .getOrElse { mapOf("error" to "Could not read the slots: ${it.message}") }
                        Handler(Looper.getMainLooper()).post { result.success(state) }
                    }.start()
                }
                "chat.log" -> {
                    // A missing kinds list gives an empty set, a missing query gives "", and the
                    // limit defaults to 500.
                    val kinds = call.argument<List<String>>("kinds")?.toSet() ?: emptySet()
                    result.success(
                        ChatLog.of(context)
                            .query(call.argument("query") ?: "", kinds, call.argument<Number>("limit")?.toInt() ?: 500)
                            .map { it.toMap() },
                    )
                }
                "chat.clear" -> {
                    // Replies only after the clear call returns.
                    ChatLog.of(context).clear()
                    result.success(null)
                }
                "grant" -> { grant(call.arguments as String); result.success(null) }
                // Ask the system to add the overlay's quick settings tile.
                "tile.add" -> {
                    // requestAddTileService exists only from API 33.
                    val sbm = context.getSystemService(StatusBarManager::class.java)
                    // The system's answer goes to an empty callback, and the reply below is sent
                    // at once, before the user has chosen.
                    sbm.requestAddTileService(
                        ComponentName(context, OverlayTile::class.java),
                        "Oracle overlay",
                        Icon.createWithResource(context, R.drawable.ic_compass),
                        context.mainExecutor,
                    ) {}
                    result.success(null)
                }
                // Checking runs off the main thread, so it answers when it has.
                "update.check" -> {
                    Thread {
                        // Whatever check returns is passed back unchanged once it finishes off the
                        // main thread.
                        val info = Updater.check(context)
                        Handler(Looper.getMainLooper()).post { result.success(info) }
                    }.start()
                }
                "update.install" -> {
                    Thread {
                        // Whatever install returns is passed back unchanged.
                        val status = Updater.install(context)
                        Handler(Looper.getMainLooper()).post { result.success(status) }
                    }.start()
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Tell the panel something it needs to redraw. */
    fun changed() {
        // Pushes the same map that "state" returns.
        channel.invokeMethod("changed", state())
    }

    /** Pass a hardware back press on to the panel. */
    fun back() {
        // Sends no arguments.
        channel.invokeMethod("back", null)
    }

    /**
     * Preferences come first in the sum, so a stored key that clashes with a live key such as
     * "version" is overwritten by the live value.
     */
    fun state(): Map<String, Any?> {
        // versionName may be null, which is why it is reported as "" below.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return prefs.look() + mapOf(
            "canDraw" to Settings.canDrawOverlays(context),
            "seesApps" to Watcher.seesApps(context),
            "games" to Games.installed(context),
            "version" to (version ?: ""),
            "panel" to (onClose != null),
            // True while the HUD's arrange mode is up.
            "editingHud" to Hud.editing,
            // The open dialog's id, empty when there is none.
            "dialog" to (Hud.dialog ?: ""),
            "panelOpen" to Hud.panelOpen,
            "blurring" to Hud.blurring,
            // Whether the screen reader is actually on.
            "reading" to Capture.running,
        )
    }

    /**
     * An unknown value returns before any intent is built.
     */
    private fun grant(what: String) {
        val intent = when (what) {
            "draw" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            // Falls back to the general list below when there is no per-app page.
            "usage" -> Intent("android.settings.USAGE_ACCESS_SETTINGS", Uri.parse("package:${context.packageName}"))
            else -> return
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching absorbs a failed launch, for example when no activity handles the per-app
        // page.
        val opened = runCatching { context.startActivity(intent) }.isSuccess
        // Only usage access has a fallback; it opens the general list without package data, and
        // this second launch is not guarded.
        if (!opened && what == "usage") {
            context.startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
