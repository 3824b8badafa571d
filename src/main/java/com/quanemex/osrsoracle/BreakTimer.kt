/*
 * Measures continuous play and reminds the player to rest once a session passes a configured
 * limit. tick() is polled with whether the game is in front. It credits front time to both today's
 * and the session's totals, ends the session after five minutes away, zeroes today's total on a
 * new calendar day, and decides when to nudge. Counts persist in prefs, so a new instance resumes
 * a session that ended moments ago. The notification's buttons reach a lazily registered receiver
 * that only writes prefs, and tick reads those keys back on its next pass.
 */
package com.quanemex.osrsoracle

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.quanemex.osrsoracle.screen.Capture
import java.time.LocalDate

/**
 * A nudge to put the game down after a long stretch of playing.
 *
 * Timed in play rather than on the clock: only time with the game in front counts, and being
 * away for longer than [BREAK_MS] ends the session.
 */
class BreakTimer(
    private val context: Context,
    private val prefs: Prefs,
) {

    private val store get() = prefs.store
    /**
     * Gives 0 when the key is missing or holds a value of another type.
     */
    private fun readLong(key: String): Long =
        try {
            store.getLong(key, 0L)
        } catch (_: Throwable) {
            0L
        }

    companion object {
        /** Away for this long ends the session. */
        const val BREAK_MS = 5L * 60_000L

        /** How long the HP bar must have been out of the red before the reminder may fire. */
        const val CALM_MS = 20_000L

        /** The gap between repeated reminders. */
        const val AGAIN_MS = 15L * 60_000L

        /** How long "Snooze" holds the reminder off. */
        const val SNOOZE_MS = 15L * 60_000L

        private const val NOTIFICATION = 4
        private const val RESET = "com.quanemex.osrsoracle.BREAK_RESET"
        private const val SNOOZE = "com.quanemex.osrsoracle.BREAK_SNOOZE"

        /** A single gentle buzz. */
        val SOFT: LongArray = longArrayOf(0, 200)
    }

    private val on: Boolean get() = store.getBoolean("plugin.break.on", false)
    private fun limitMs(): Long = store.getLong("plugin.break.minutes", 60L) * 60_000L
    /**
     * The ISO local date string that today's total belongs to. It is restored in init and replaced
     * on the first tick of a new day.
     */
    private var day: String?

    private var session = 0L // this session, in a row
    private var today = 0L // everything, today

    private var lastTick = 0L // for measuring how long a tick was
    private var awaySince = 0L // 0 while you are watching
    private var reminded = 0L // when we last nudged, 0 if not this session
    private var resetSeen = 0L // last reset flag we acted on
    private var hpLowAt = 0L // last time the HP bar was in the red
    private var savedAt = 0L // when we last wrote, to go gently on the disk
    private var receiver: BroadcastReceiver? = null

    // The play time persists, so a restart of the timer does not begin again at zero.
    init {
        day = store.getString("plugin.break.day", null)
        // today is restored whatever its day. The first tick compares the day and zeroes today if
        // the date has moved on.
        today = readLong("plugin.break.today")
        // Pick the session up where we left it, but only if that was moments ago.
        val recent = System.currentTimeMillis() - readLong("plugin.break.lastAt") < BREAK_MS
        session = if (recent) {
            readLong("plugin.break.session")
        } else 0L
        // Loaded here so a reset pressed before this instance existed is not acted on again.
        resetSeen = readLong("plugin.break.reset")
    }

    /** Begin a new session: zero it, stand down any reminder and save. */
    private fun restart(now: Long) {
        session = 0L
        reminded = 0L
        clear()
        // Forced so prefs hold the zero at once, and a new instance does not resume the old count.
        save(now, force = true)
    }

    fun tick(gameInFront: Boolean) {
        val now = System.currentTimeMillis()
        // The first tick after construction credits nothing, since there is no earlier tick to
        // measure from.
        val since = if (lastTick == 0L) 0L else now - lastTick
        lastTick = now

        // A new calendar day starts today's count from zero.
        val nowDay = LocalDate.now().toString()
        if (nowDay != day) {
            day = nowDay
            today = 0L
            save(now, force = true)
        }

        // The "Start again" button asked us to begin again.
        val flag = readLong("plugin.break.reset")
        // The receiver stores a press time under plugin.break.reset, so any value other than the
        // last one seen means a new press.
        if (flag != resetSeen) {
            resetSeen = flag
            restart(now)
        }

        // A long gap between ticks: we were not watching, so start the session again.
        if (since > BREAK_MS) {
            restart(now)
        }

        if (!gameInFront) {
            // Only the first away tick records the time and forces a save, so lastAt marks when
            // you left.
            if (awaySince == 0L) {
                awaySince = now
                save(now, force = true)
            }
            // This is how a session ends: long enough away and you are doing something else now.
            // Only counted if there was a session to end.
            if (now - awaySince > BREAK_MS && session > 0L) {
                restart(now)
            }
            return
        }
        awaySince = 0L

        // Count at most five seconds per tick, so a stalled ticker doesn't credit a long gap.
        val chunk = since.coerceIn(0, 5_000)
        today += chunk
        session += chunk

        // Unforced, so at most one write a minute while playing.
        save(now)

        // Remember when the HP bar was last in the red, going by a recent screen reading.
        if (Capture.running && store.getBoolean("plugin.hp.on", true)) {
            val readAt = readLong("screen.at")
            // Only a screen reading from the last 30 s counts. An older one leaves hpLowAt as it
            // was.
            if (now - readAt <= 30_000L) {
                val pct = try {
                    store.getFloat("screen.hpShare", 1f)
                } catch (_: Throwable) {
                    1f
                } * 100f
                val hpAt = try {
                    store.getLong("plugin.hp.at", 40L)
                } catch (_: Throwable) {
                    40L
                }
                // The fraction is scaled to percent to match the threshold. 0.35 gives 35, below
                // the default 40, so the bar counts as red. A missing value reads as 1, full
                // health.
                if (pct < hpAt.toFloat()) hpLowAt = now
            }
        }

        // Remind once the session passes the limit, unless snoozed, mid-fight or reminded lately.
        if (!on || session < limitMs()) return
        if (now < readLong("plugin.break.snoozeUntil")) return
        // Needs 20 s with no red reading. An hpLowAt of 0 is always calm.
        val calm = now - hpLowAt >= CALM_MS
        // Example with a 60-minute limit: the first nudge comes at 60:00 of play, the next no
        // sooner than 75:00, and later if snoozed or not calm.
        if ((reminded == 0L || now - reminded >= AGAIN_MS) && calm) nudge(now)
    }

    /** Persist the counts, at most once a minute unless [force]d. */
    private fun save(now: Long, force: Boolean = false) {
        if (!force && now - savedAt < 60_000L) return
        savedAt = now
        store.edit()
            .putString("plugin.break.day", day)
            .putLong("plugin.break.today", today)
            .putLong("plugin.break.session", session)
            .putLong("plugin.break.lastAt", now)
            .apply()
    }

    private fun nudge(now: Long) {
        reminded = now
        save(now, force = true)
        // alertAt is removed only by clear or by Snooze.
        prefs.store.edit().putLong("plugin.break.alertAt", now).apply()
        if (store.getBoolean("plugin.break.vibrate", true)) Alarm.buzz(context, SOFT)
        if (store.getBoolean("plugin.break.notify", true)) notifyNow()
    }

    /** Take back the reminder, in prefs and on the notification shade. */
    private fun clear() {
        // Checked first so an absent key causes no write.
        if (store.contains("plugin.break.alertAt")) {
            store.edit().remove("plugin.break.alertAt").apply()
        }
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
    }

    /** Put the receiver for the notification buttons up, the first time it is needed. */
    private fun listen() {
        // Registered once and reused. destroy() nulls it, so a later notification registers again.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val now = System.currentTimeMillis()
                when (intent.action) {
                    // The receiver only writes prefs. tick sees the new press time on its next
                    // pass and restarts there.
                    RESET -> prefs.store.edit().putLong("plugin.break.reset", now).apply()
                    // Snooze sets a deadline 15 minutes out, which tick checks before nudging, and
                    // drops alertAt directly.
                    SNOOZE -> prefs.store.edit()
                        .putLong("plugin.break.snoozeUntil", now + SNOOZE_MS)
                        .remove("plugin.break.alertAt").apply()
                }
                // Either button takes the notification down at once.
                c.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
            }
        }
        val filter = IntentFilter().apply {
            addAction(SNOOZE)
            addAction(RESET)
        }
        // Not exported where the platform lets us say so: only our own buttons should reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists only from API 33. Older versions fall back to the
            // two-argument call.
            context.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(r, filter)
        }
        receiver = r
    }

    /** Let go of the receiver. */
    fun destroy() {
        // Unregister failures are swallowed, so destroy works whether or not listen ever ran.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }

    private fun notifyNow() {
        // The receiver must be up before the buttons can be pressed.
        listen()
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "break", "Break reminder", NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "A nudge to rest after a long time playing."
            // The channel is silent because nudge plays its own soft buzz.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)

        // A 95-minute session shows as 1h 35m in the text.
        val minutes = session / 60_000L
        // The intent is limited to this package, and FLAG_UPDATE_CURRENT reuses a matching
        // existing PendingIntent and updates it rather than making another.
        fun action(s: String, code: Int): PendingIntent = PendingIntent.getBroadcast(
            context,
            code,
            Intent(s).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val snooze = Notification.Action.Builder(
            null, "Snooze 15 min", action(SNOOZE, 41)
        ).build()
        val reset = Notification.Action.Builder(
            null, "Start again", action(RESET, 42)
        ).build()

        nm.notify(
            NOTIFICATION,
            Notification.Builder(context, "break")
                .setSmallIcon(R.drawable.ic_compass)
                .setContentTitle("Time for a break")
                .setContentText(
                    "You have played for ${minutes / 60}h ${minutes % 60}m in one go. " +
                        "Stretch, drink some water, rest your eyes."
                )
                .addAction(snooze)
                .addAction(reset)
                .setAutoCancel(true)
                .build()
        )
    }
}
