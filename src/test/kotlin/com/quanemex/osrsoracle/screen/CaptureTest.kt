/*
 * Paints fake game frames with Painter and feeds them to the Capture service through stubs.Screen,
 * then checks what the app stored, logged, scheduled and buzzed. gameScreen lays out the numbers
 * the reader picks out: XP at the top, four orbs, a coin stack and an optional stamina timer tile.
 * ScreenTest takes each test through "screen.start", the consent activity's granted result and the
 * service's start; each see() call shows one picture, then runs the main looper and the capture
 * thread's looper so the frame gets read. tearDown waits for the capture thread and resets the
 * static state that later tests depend on: the screen stub, gameInFront and ChatReader.grid.
 * freshChatLog clears ChatLog's shared instance so each test builds its own.
 */
package com.quanemex.osrsoracle.screen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import com.quanemex.osrsoracle.DartSide
import com.quanemex.osrsoracle.MainActivity
import com.quanemex.osrsoracle.Prefs
import com.quanemex.osrsoracle.Watcher
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowVibrator
import stubs.Screen
import java.time.Duration

/** A game screen of 765 by 503, the fixed-mode client at one screen pixel a game pixel. */
fun gameScreen(hp: String = "75", hpColour: Int = 0xFF00FF00.toInt(), run: String = "88", xp: String = "1,234,567", timer: Boolean = true): Painter {
    // The canvas is the size given in the class's screen qualifiers, 765 by 503.
    val p = Painter(765, 503)
    // The XP total, in white, near the top of the screen.
    p.text(xp, 500, 8, 0xFFFFFFFF.toInt())
    fun orb(text: String, y: Int, colour: Int, orb: Int) {
        // An orb's number is drawn at x 600, and its orb-coloured box, 40 wide and 36 tall, starts
        // 4 pixels past the text's x1.
        val b = p.text(text, 600, y, colour)
        p.box(b.x1 + 4, y - 10, b.x1 + 44, y + 26, orb)
    }
    // Orbs from top to bottom: HP, prayer (43), run energy, and special attack (100), which
    // readsTheGamesNumbersFromItsStart expects to be read back as 75, 43, 88 and 100 with the
    // defaults.
    orb(hp, 100, hpColour, 0xFFC81E1E.toInt())
    orb("43", 180, 0xFFFFC800.toInt(), 0xFF643C78.toInt())
    orb(run, 260, 0xFF00FF00.toInt(), 0xFFDCAA28.toInt())
    orb("100", 340, 0xFF00FF00.toInt(), 0xFF28A0C8.toInt())
    // A coin stack's "12K" label over its box, which is expected to read as 12,000 coins with the
    // text "12K".
    p.text("12K", 300, 300, 0xFFFFFF00.toInt())
    p.box(297, 318, 345, 380, 0xFFDCAA28.toInt())
    if (timer) {
        // A stamina potion's timer tile.
        p.box(100, 150, 164, 214, 0xFF3C6E32.toInt())
        p.box(112, 160, 126, 186, 0xFF6E5732.toInt())
        p.text("45s", 128, 190, 0xFFFFFFFF.toInt())
    }
    return p
}

/** The phone with the game in front: the app, its prefs, and Capture run from its start on pictures. */
abstract class ScreenTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same SharedPreferences that Capture and its trackers write to.
     */
    protected val store = Prefs(app).store
    protected var capture: ServiceController<Capture>? = null
    /**
     * The shadow of the default vibrator, used to tell whether an alert buzzed.
     */
    protected val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Before
    fun setUp() {
        // A wall clock of today rather than of 1970.
        SystemClock.setCurrentTimeMillis(1_797_000_000_000L)
        // Resets the shared chat log, so lines from an earlier test are not seen again here.
        freshChatLog()
    }

    /** The launcher's door, as the Dart side reaches it. */
    protected fun door() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dartMessenger)

    @After
    fun tearDown() {
        capture?.destroy()
        // The reading thread ends its last frame before the next test, so it can't build that
        // test's chat log on this test's service.
        Thread.getAllStackTraces().keys.filter { it.name == "oracle-capture" }.forEach { it.join(5_000) }
        // Screen, gameInFront and ChatReader.grid are static, so they are reset here or they would
        // carry over into the next test.
        Screen.clear()
        Watcher.gameInFront = false
        ChatReader.grid = null
    }

    /** "screen.start" through the consent dialog's yes to the running service, as the app joins them. */
    protected fun start(door: DartSide) {
        // "screen.start" opens ConsentActivity; the next lines play the user's yes to its request.
        door.call("screen.start")
        val consent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(ConsentActivity::class.java, consent).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // RESULT_OK, with the grant data from the screen stub, is what makes the app start the
        // Capture service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Screen.grant())
        val service = shadowOf(app).nextStartedService
        // Builds the service from the intent the app sent, with start id 1.
        capture = Robolectric.buildService(Capture::class.java, service).create().startCommand(0, 1)
    }

    /** Show [picture] and let one period pass, so the capture reads it. */
    protected fun see(picture: Painter, seconds: Long = 1) {
        // The stub takes the picture's width and its ARGB pixels.
        Screen.show(picture.width, picture.pixels)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // The capture thread has its own looper, and idling it runs the frame reading that the
        // main looper's timers queued there.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "oracle-capture" }.forEach { shadowOf(it).idle() }
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w765dp-h503dp-mdpi")
class CaptureTest : ScreenTest() {
    private fun stamp(): String {
        // Minutes of the day from the epoch milliseconds, taken modulo 1,440, so the stamp is in
        // UTC; for example minute 90 gives "[01:30] ".
        val m = (ShadowSystem.currentTimeMillis() / 60_000 % 1440).toInt()
        return "[%02d:%02d] ".format(m / 60, m % 60)
    }

    @Suppress("UNCHECKED_CAST")
    private fun log(door: DartSide, query: String = "", vararg kinds: String) =
        door.call("chat.log", mapOf("query" to query, "kinds" to kinds.toList())) as List<Map<String, Any?>>

    @Test
    fun chatLinesFlowIntoTheLogAndItsTrackers() {
        val door = door()
        Watcher.gameInFront = true
        start(door)
        val t = stamp()
        // Turns the stamp back into a minute of the day: "[01:30] " gives 1 × 60 + 30 = 90.
        val minute = t.substring(1, 3).toInt() * 60 + t.substring(4, 6).toInt()
        // Each line is a list of text runs, each with its own colour, as the chat box paints them.
        val lines = mutableListOf(
            listOf(t to BLACK, "Valuable drop: Rune bar (12,000 coins)" to RED),
            listOf(t to BLACK, "Zezima: " to BLACK, "hello there" to BLUE),
            listOf(t to BLACK, "From Mod Ash: hi" to CYAN),
            listOf(t to BLACK, "You're assigned to kill Gargoyles; only 120 more to go." to BLACK),
            listOf(t to BLACK, "You plant a ranarr seed in the herb patch." to BLACK),
            listOf(t to BLACK, "Congratulations, you've completed a quest: Cook's Assistant" to BLACK),
        )
        fun screen() = gameScreen(timer = false).apply { chatBox(lines) }
        // The same screen is shown twice before the log is read.
        see(screen())
        see(screen())

        val all = log(door)
        // Six chat lines plus the notes the trackers add make nine entries; the log is newest
        // first, so entry 0 is the quest note caused by the last line.
        assertEquals(9, all.size)
        assertEquals(9L, store.getLong("plugin.chat.count", 0))
        assertEquals("Rune bar", store.getString("plugin.chat.lastDrop", null))
        assertEquals("Quest helper: Cook's Assistant marked done.", all[0]["text"])
        val drop = all.single { it["kind"] == "drop" }
        // A drop has the minute of its stamp but neither a sender nor a channel.
        assertEquals(listOf(minute, null, null), listOf(drop["m"], drop["sender"], drop["ch"]))
        val public = all.single { it["kind"] == "public" }
        assertEquals(listOf("Zezima", "hello there"), listOf(public["sender"], public["body"]))
        val private = all.single { it["kind"] == "private" }
        // A private message is split into its direction, "From", the sender and the text.
        assertEquals(listOf("From", "Mod Ash", "hi"), listOf(private["ch"], private["sender"], private["body"]))

        assertEquals("gargoyles", store.getString("plugin.slayer.task", null))
        assertEquals(true, store.getBoolean("plugin.quest.done.cooks_assistant", false))
        assertEquals("ranarr", JSONArray(store.getString("plugin.farming.runs", "[]")).getJSONObject(0).getString("crop"))
        assertEquals(listOf("Farming timers: Ranarr in the herb patch, grown in 1h 20m."),
            log(door, "ranarr", "oracle").map { it["text"] })
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
        // The farming alarm's time is FarmClock.ready applied to these values and to the time the
        // drop entry was logged.
        assertEquals(FarmClock.ready(20, 5, drop["at"] as Long), alarm.triggerAtTime)

        // The count going from 120 to 119 adds a new tracker note, which is the newest entry in
        // the "oracle" kind.
        lines += listOf(t to BLACK, "You're assigned to kill Gargoyles; only 119 more to go." to BLACK)
        see(screen())
        assertEquals("Slayer tracker: 119 Gargoyles left (was 120).", log(door, "", "oracle")[0]["text"])
        // The completion line ends the task and adds it to the slayer history.
        lines += listOf(t to BLACK, "You have completed your task! You killed 120 Gargoyles." to BLACK)
        see(screen())
        assertEquals(false, store.contains("plugin.slayer.task"))
        assertEquals("gargoyles", JSONArray(store.getString("plugin.slayer.history", "[]")).getJSONObject(0).getString("task"))

        door.call("chat.clear")
        assertEquals(0, log(door).size)
        // "chat.clear" empties the log and sets the stored count to 0.
        assertEquals(0L, store.getLong("plugin.chat.count", -1))
    }

    @Test
    fun aClearedLogTakesOnlyLinesNewAfterIt() {
        val door = door()
        Watcher.gameInFront = true
        start(door)
        val t = stamp()
        val lines = mutableListOf(
            listOf(t to BLACK, "You plant a ranarr seed in the herb patch." to BLACK),
            listOf(t to BLACK, "You're assigned to kill Gargoyles; only 120 more to go." to BLACK),
            listOf(t to BLACK, "You have completed your task! You killed 120 Gargoyles." to BLACK),
        )
        fun screen() = gameScreen(timer = false).apply { chatBox(lines) }
        see(screen())
        // The log is cleared while the same three lines are still on screen.
        door.call("chat.clear")
        see(screen())
        // Lines already seen before the clear are not logged again, and the trackers don't act on
        // them a second time: one farming run, one slayer history entry, one alarm.
        assertEquals(0, log(door).size)
        assertEquals(1, JSONArray(store.getString("plugin.farming.runs", "[]")).length())
        assertEquals(1, JSONArray(store.getString("plugin.slayer.history", "[]")).length())
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)

        lines += listOf(t to BLACK, "Zezima: " to BLACK, "hello there" to BLUE)
        // The new line is shown twice, as in the first test, before the log is read.
        see(screen())
        see(screen())
        assertEquals(listOf("hello there"), log(door).map { it["body"] })
    }

    @Test
    fun confirmsXpOnAStillScreen() {
        val door = door()
        Watcher.gameInFront = true
        start(door)
        // The same XP is read on three still frames before it is stored.
        repeat(3) { see(gameScreen(timer = false, xp = "2,468,013")) }
        assertEquals(2_468_013L, store.getLong("screen.xp", -1))
        repeat(2) { see(gameScreen(timer = false, xp = "2,471,213")) }
        assertEquals(2_471_213L, store.getLong("screen.xp", -1))
        // The gain is the change between the two stored values: 2,471,213 - 2,468,013 = 3,200.
        assertEquals(3_200L, store.getLong("screen.xpGained", -1))
    }

    @Test
    fun potionLinesStartWarnAndClearATimer() {
        val door = door()
        // The potion tracker is off unless this setting is on.
        store.edit().putBoolean("plugin.potion.on", true).apply()
        Watcher.gameInFront = true
        start(door)
        val lines = mutableListOf(listOf(stamp() to BLACK, "You drink some of your stamina potion." to BLACK))
        fun screen() = gameScreen(timer = false).apply { chatBox(lines) }

        see(screen())
        assertEquals("stamina", JSONArray(store.getString("plugin.potion.active", "[]")).getJSONObject(0).getString("family"))
        // 61 seconds pass before the expiry message appears.
        see(screen(), seconds = 61)
        lines += listOf(stamp() to BLACK, "Your stamina enhancement has expired." to BROWN)
        see(screen())
        assertEquals(0, JSONArray(store.getString("plugin.potion.active", "[]")).length())
        // The expiry line removes the stamina entry and stores a "worn off" alert.
        assertEquals("Your stamina potion has worn off", store.getString("plugin.potion.alertText", null))

        lines += listOf(stamp() to BLACK, "You drink some of your stamina potion." to BLACK)
        see(screen())
        // After a fresh drink, 95 seconds pass, by which point the run-out warning is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95))
        assertEquals("Stamina runs out in 30s", store.getString("plugin.potion.alertText", null))
    }

    @Test
    fun readsTheGamesNumbersFromItsStart() {
        val door = door()
        store.edit().putBoolean("plugin.potion.on", true).apply()
        Watcher.gameInFront = true
        start(door)
        // Right after the consent flow the state already reports reading as on.
        assertEquals(true, door.state()["reading"])

        see(gameScreen(run = "88"))
        assertEquals(75L, store.getLong("screen.hp", -1))
        assertEquals(43L, store.getLong("screen.prayer", -1))
        assertEquals(88L, store.getLong("screen.run", -1))
        assertEquals(100L, store.getLong("screen.spec", -1))
        assertEquals(12_000L, store.getLong("screen.coins", -1))
        assertEquals("12K", store.getString("screen.coinsText", null))
        val timers = JSONArray(store.getString("screen.timers", "[]"))
        assertEquals("45s", timers.getJSONObject(0).getString("text"))
        assertEquals("Stamina", timers.getJSONObject(0).getString("potion"))
        // The spec orb reads 100, which reaches OrbAlerts's default spec line of 100, so its alert
        // time is stored; prayer 43 and run 88 stay above their lines of 25 and 20.
        assertTrue(store.contains("plugin.spec.alertAt"))

        // The run orb fills up while the XP stands: the same XP read three times is confirmed.
        see(gameScreen(run = "89"))
        // The third frame with XP 1,234,567 confirms it; as the first value seen, it counts as no
        // gain.
        see(gameScreen(run = "90", timer = false))
        assertEquals(1_234_567L, store.getLong("screen.xp", -1))
        assertEquals(0L, store.getLong("screen.xpGained", -1))
        see(gameScreen(timer = false, run = "91", xp = "1,234,667"))
        // The second read of 1,234,667, 30 seconds later, is expected to confirm it: a gain of
        // 1,234,667 - 1,234,567 = 100.
        see(gameScreen(timer = false, run = "92", xp = "1,234,667"), seconds = 30)
        assertEquals(100L, store.getLong("screen.xpGained", -1))
        assertTrue(store.getLong("screen.xpRecent", 0) > 0)
        // Setting the reset time to now makes the next read count the gain from 0 again.
        store.edit().putLong("plugin.xp.resetAt", System.currentTimeMillis()).apply()
        see(gameScreen(timer = false, run = "93", xp = "1,234,667"))
        assertEquals(0L, store.getLong("screen.xpGained", -1))

        // The stamina timer, seen twice in agreement, is tracked and warned of before its end.
        assertEquals(1, JSONArray(store.getString("plugin.potion.active", "[]")).length())
        // The timer tile seen in the first frames is warned about in the same words the
        // chat-started timer uses.
        assertEquals("Stamina runs out in 30s", store.getString("plugin.potion.alertText", null))

        // Low HP buzzes once, on the crossing.
        val red = 0xFFFF0000.toInt()
        ShadowVibrator.reset()
        // HP 20 in red is expected to cross the HP alert's line and buzz.
        see(gameScreen(timer = false, run = "94", hp = "20", hpColour = red))
        assertTrue(vibrator.isVibrating)
        ShadowVibrator.reset()
        // HP 19 is still below the line, with no new crossing, so there is no second buzz.
        see(gameScreen(timer = false, run = "95", hp = "19", hpColour = red))
        assertFalse(vibrator.isVibrating)

        // "screen.stop" sends Capture an intent with the STOP action, which the app does not
        // deliver itself here.
        door.call("screen.stop")
        val stop = shadowOf(app).nextStartedService
        assertEquals(Capture.STOP, stop.action)
        // The stop intent is delivered as start id 2, and then the service is destroyed.
        capture!!.withIntent(stop).startCommand(0, 2).destroy()
        // Set to null so tearDown doesn't destroy the service a second time.
        capture = null
        assertEquals(false, store.getBoolean("screen.reading", true))
        assertEquals(false, door.state()["reading"])
    }
}

/** Forget the process's chat log, so the next ChatLog.of is this test's. */
fun freshChatLog() {
    // ChatLog's static "shared" field is found by name and set to null by reflection, with a null
    // receiver because it is static; renaming the field would break this.
    ChatLog::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
}
