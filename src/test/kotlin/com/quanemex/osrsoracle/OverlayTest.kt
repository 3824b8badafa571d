/*
 * Runs the Watcher service, its overlay windows and the panel's Flutter engine under Robolectric,
 * drives them with usage events, touches, broadcasts and channel calls, and reads the results back
 * from the shadow window manager, the prefs store, notifications and alarms. setUp registers an
 * "overlayMain" program in DartExecutor.programs, so when the Watcher starts the panel's Dart
 * program a DartSide is built on its messenger and kept in panelDart. Most tests follow the same
 * order: startWatcher, then bring the game's package to the front, then idle the main looper so
 * the Watcher's posted checks run on Robolectric's clock. tearDown destroys the watcher and clears
 * the programs so the next test starts without them.
 */
package com.quanemex.osrsoracle

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.quanemex.osrsoracle.screen.freshChatLog
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * A getter, so each read goes through prefs.store rather than a copy taken when the test
     * object was built.
     */
    private val store get() = prefs.store
    /**
     * Stays null until the Watcher runs "overlayMain", which happens when the bubble's tap opens
     * the panel.
     */
    private var panelDart: DartSide? = null
    private var watcher: ServiceController<Watcher>? = null
    /**
     * The shadow's views list holds every window the Watcher has added and not removed, in the
     * order they were added.
     */
    private val wm get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    @Before
    fun setUp() {
        // Without overlay permission the Watcher could add no windows, and bubble() and
        // hudWindow() would find nothing.
        ShadowSettings.setCanDrawOverlays(true)
        // Resets the process-wide chat log, so lines read in an earlier test don't show up in this
        // one.
        freshChatLog()
        // The key is the Dart entry point's name; the lambda receives the messenger of the engine
        // started for it.
        DartExecutor.programs["overlayMain"] = { panelDart = DartSide(it) }
    }

    @After
    fun tearDown() {
        // Null when the test never called startWatcher.
        watcher?.destroy()
        DartExecutor.programs.clear()
    }

    /**
     * Moves Robolectric's clock on by that many seconds and runs every main-looper task due in
     * that time, which is how the Watcher's timed checks get to run.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The overlay setting starts the watcher, as MainActivity's start does. */
    private fun startWatcher(): Watcher {
        // Robolectric records the start request without running the service, so the next lines
        // take the recorded intent and build the service from it.
        Watcher.apply(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(Watcher::class.java.name, intent.component!!.className)
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        watcher = Robolectric.buildService(Watcher::class.java, intent).create().startCommand(0, 1)
        // One second lets the first work that the service posts on start run.
        idle(1)
        return watcher!!.get()
    }

    /**
     * A resumed-activity usage event for pkg, stamped with the shadow clock; the two idle seconds
     * give the Watcher's foreground check time to see it.
     */
    private fun bring(pkg: String) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(pkg, ShadowSystem.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        idle(2)
    }

    /**
     * The bubble is found by a content description that starts with "Open "; the result is null
     * when no such window is shown.
     */
    private fun bubble(): View? = wm.views.firstOrNull { it.contentDescription?.startsWith("Open ") == true }

    /**
     * The HUD is taken to be the only window with TOP|START gravity; single() throws if there is
     * none or more than one.
     */
    private fun hudWindow() = wm.views.map { it.layoutParams as WindowManager.LayoutParams }
        .single { it.gravity == (android.view.Gravity.TOP or android.view.Gravity.START) }

    private fun touch(v: View, action: Int, x: Float = 5f, y: Float = 5f) {
        val now = SystemClock.uptimeMillis()
        // The down time and the event time are both "now", with meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * A tap is a down followed by an up at the same point, (5, 5) by default.
     */
    private fun tap(v: View) { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP) }

    @Test
    fun watcherStartsAndStopsWithTheOverlaySetting() {
        startWatcher()
        assertNotNull(Watcher.current)

        // A launcher activity's engine stands in for the app's Dart side, to send the "set" call.
        val door = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dartMessenger)
        // Drops what startWatcher recorded, so the stop asserted below comes from the setting
        // change.
        shadowOf(app).clearStartedServices()
        val state = door.call("set", mapOf("name" to "overlay", "value" to false)) as Map<*, *>

        assertEquals(false, state["overlay"])
        assertEquals(Watcher::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun bubbleAndPanelFollowTheGameAndTheTap() {
        startWatcher()
        assertNull(bubble())

        // The game's package in front is what makes the bubble appear.
        bring("com.jagex.oldscape.android")
        assertTrue(Watcher.gameInFront)
        val b = bubble()!!
        // The count before the tap; the panel adds exactly one window to it.
        val windows = wm.views.size
        tap(b)
        assertEquals(windows + 1, wm.views.size)
        // The state is asked through the panel's own DartSide, which exists only because the tap
        // made the Watcher run "overlayMain".
        assertEquals(true, panelDart!!.state()["panelOpen"])

        // Back in the panel reaches the Dart side.
        val panel = wm.views.last()
        // The panel is the window added last, so it is last in the list.
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, panelDart!!.heard.count { it.first == "back" })

        // A second tap on the bubble closes the panel again.
        tap(b)
        assertEquals(windows, wm.views.size)

        // A drag moves the bubble and the place is kept.
        touch(b, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move of 60 and 40 pixels from the down point makes this touch a drag, not a tap, so
        // the panel stays closed.
        touch(b, MotionEvent.ACTION_MOVE, 40f, 60f)
        touch(b, MotionEvent.ACTION_UP, 40f, 60f)
        // The dragged position is written to prefs and comes back as non-negative coordinates.
        assertTrue(prefs.bubbleX >= 0 && prefs.bubbleY >= 0)
        assertEquals(windows, wm.views.size)

        // Reopens the panel, so the next steps check that leaving the game removes the panel as
        // well as the bubble.
        tap(b)
        bring("com.android.launcher")
        assertFalse(Watcher.gameInFront)
        assertNull(bubble())
        assertEquals(0, wm.views.size)
    }

    @Test
    fun afkWarnsAfterIdleTimeAndStandsDownOnATouch() {
        startWatcher()
        bring("com.jagex.oldscape.android")

        // 4 × 60 + 35 = 275 idle seconds with the game in front and no touch; the AFK warning is
        // expected to be stored by then.
        idle(4 * 60 + 35)
        assertTrue(store.contains("plugin.afk.until"))

        // A touch outside the bubble's window counts as the player being active again and removes
        // the stored warning.
        touch(bubble()!!, MotionEvent.ACTION_OUTSIDE, 0f, 0f)
        assertFalse(store.contains("plugin.afk.until"))
    }

    @Test
    fun batteryWarnsLowFromTheBatteryBroadcast() {
        // The battery plugin is switched on before the Watcher starts, so it is on from its first
        // check.
        store.edit().putBoolean("plugin.battery.on", true).apply()
        // Level 15 of scale 100 is 15 %, plugged 0 means on battery, and temperature is in tenths
        // of a degree Celsius, so 30.0 °C; being sticky, the broadcast reaches the Watcher's
        // receiver as soon as it registers.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300))
        startWatcher()
        bring("com.jagex.oldscape.android")
        // 31 seconds give the battery check time to run at least once.
        idle(31)

        assertEquals(15L, store.getLong("plugin.battery.level", -1))
        assertEquals("low", store.getString("plugin.battery.alertKind", null))
    }

    @Test
    fun breakReminderAfterALongSessionAndItsSnooze() {
        // A one-minute break limit, so the 65 idle seconds below pass it.
        store.edit().putBoolean("plugin.break.on", true).putLong("plugin.break.minutes", 1).apply()
        startWatcher()
        bring("com.jagex.oldscape.android")
        idle(65)

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The break reminder is posted with notification id 4.
        val note = nm.getNotification(4)
        assertEquals("Time for a break", shadowOf(note).contentTitle)
        assertTrue(store.contains("plugin.break.alertAt"))

        // Sending the snooze action's PendingIntent is expected to cancel notification 4, clear
        // the alert time and set a snooze end later than now.
        note.actions.first { it.title == "Snooze 15 min" }.actionIntent.send()
        idle(1)
        assertNull(nm.getNotification(4))
        assertFalse(store.contains("plugin.break.alertAt"))
        assertTrue(store.getLong("plugin.break.snoozeUntil", 0) > ShadowSystem.currentTimeMillis())
    }

    @Test
    fun sessionSummaryIsStoredAndItsReminderFires() {
        store.edit().putBoolean("plugin.summary.on", true).apply()
        startWatcher()
        bring("com.jagex.oldscape.android")
        // Three minutes of play, then the launcher comes to the front, which ends the session and
        // stores its summary.
        idle(3 * 60)
        bring("com.android.launcher")

        val history = JSONArray(store.getString("plugin.summary.history", "[]"))
        assertEquals(1, history.length())
        // 180,000 ms less 5,000 ms of slack, since play is only counted once the game has been
        // seen in front.
        assertTrue(history.getJSONObject(0).getLong("played") >= 3 * 60_000L - 5_000)

        // The summary's reminder is an alarm; sending its operation is how the test makes it fire.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        alarm!!.operation!!.send()
        idle(1)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { shadowOf(it).contentTitle.startsWith("Session over") }
        // "3m" matches the three minutes idled above.
        assertEquals("Session over: 3m played", shadowOf(note).contentTitle)
    }

    @Test
    fun arrangeModeAndDialogAnswerShowInState() {
        startWatcher()
        bring("com.jagex.oldscape.android")
        tap(bubble()!!)
        val dart = panelDart!!

        // The HUD window is the bounding box of all parts, with each part given as x, y, width,
        // height: left min(10, 0) = 0, top min(20, 100.7) = 20, right max(10 + 300, 0 + 50) = 310,
        // bottom max(20 + 40, 100.7 + 50) = 150 once the fraction is dropped, so the window is (0,
        // 20, 310, 130).
        dart.call("hud.parts", mapOf("hp" to listOf(10, 20, 300, 40), "xp" to listOf(0.0, 100.7, 50, 50)))
        assertEquals(listOf(0, 20, 310, 130), hudWindow().let { listOf(it.x, it.y, it.width, it.height) })
        dart.call("hud.edit")
        assertEquals(true, dart.state()["editingHud"])
        // Entering HUD edit mode also closes the panel.
        assertEquals(false, dart.state()["panelOpen"])
        // While editing, the HUD window spans the full width; "hud.done" puts back the 310
        // computed from the parts.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, hudWindow().width)
        dart.call("hud.done")
        assertEquals(false, dart.state()["editingHud"])
        assertEquals(310, hudWindow().width)

        // A dialog shown by id is reported as that id in "dialog"; answering it clears the field
        // to "".
        dart.call("dialog.show", "reset")
        assertEquals("reset", dart.state()["dialog"])
        dart.call("dialog.answer", mapOf("id" to "reset", "yes" to true))
        val state = dart.state()
        assertEquals("", state["dialog"])
        // A yes answer is stored as true under "plugin.dialog." plus the dialog's id, and the Dart
        // side is told with a "changed" call.
        assertEquals(true, (state["store"] as Map<*, *>)["plugin.dialog.reset"])
        assertTrue(dart.heard.any { it.first == "changed" })
    }

    @Test
    fun tileShowsAndTogglesTheOverlay() {
        val door = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dartMessenger)
        // "tile.add" answers null.
        assertNull(door.call("tile.add"))
        val tile = Robolectric.buildService(OverlayTile::class.java).create().get()
        tile.onStartListening()
        // The overlay setting is on by default, as StartTest shows, so the tile starts active.
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.qsTile.state)

        // A click turns the overlay setting off, turns the tile inactive and stops the Watcher.
        tile.onClick()
        assertFalse(prefs.overlay)
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(Watcher::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
