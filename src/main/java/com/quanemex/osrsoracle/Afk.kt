/*
 * Tracks how long the player has gone without touching the game and warns once, shortly before the
 * idle logout limit. The caller drives it. touched() resets the clock on every touch, entered()
 * throws away a stale clock when the game comes forward, and tick() is polled to decide when to
 * warn or stand down. lastTouch and the warned flag are shared across these. warn() sets the flag
 * and writes the deadline to prefs, and clear() undoes both and cancels the notification.
 */
package com.quanemex.osrsoracle

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler

/**
 * Warns you when the game is about to log you out for being idle.
 *
 * Counts the time since your last touch and, shortly before it reaches the logout limit,
 * buzzes, chimes and (if the game is not in front) posts a notification.
 */
class Afk(
    private val context: Context,
    private val prefs: Prefs,
) {
    companion object {
        /**
         * Notification id shared by notifyAway, which posts it, and clear, which cancels it.
         */
        private const val NOTIFICATION = 2
    }

    /** Wall-clock millis of the last touch we have seen. Starts now, so we don't shout at you
     *  for the minutes before the plugin was turned on. */
    private var lastTouch = System.currentTimeMillis()

    /** When we last wrote [lastTouch] to prefs. */
    private var notedAt = 0L

    /** Whether a real (non-test) warning is currently up. */
    private var warned = false

    private val on: Boolean get() = prefs.store.getBoolean("plugin.afk.on", true)
    /**
     * Prefs hold minutes and seconds, converted here to ms, so the defaults give 300,000 ms to
     * logout and a 30,000 ms warning window.
     */
    private fun logoutMs(): Long = prefs.store.getLong("plugin.afk.minutes", 5L) * 60_000L
    private fun warnMs(): Long = prefs.store.getLong("plugin.afk.warn", 30L) * 1000L

    /** You touched the game: reset the clock and stand down any warning. */
    fun touched() {
        lastTouch = System.currentTimeMillis()
        note()
        if (warned) clear()
    }

    /** Persist the last touch, at most every ten seconds unless [force]d. */
    private fun note(force: Boolean = false) {
        // Compares against the last persisted touch, so touches every second still write only
        // about once per ten seconds. entered() forces the write.
        if (!force && lastTouch - notedAt < 10_000L) return
        notedAt = lastTouch
        prefs.store.edit().putLong("plugin.afk.touchAt", lastTouch).apply()
    }

    /** You came into the game. If you were away for longer than the logout limit, start the
     *  clock again and stand down any warning. */
    fun entered() {
        // Example: with a five-minute limit and a last touch six minutes ago, the old clock is
        // already past its deadline, so it is restarted rather than warned on.
        if (System.currentTimeMillis() - lastTouch > logoutMs()) {
            lastTouch = System.currentTimeMillis()
            note(force = true)
            // Called even when no warning is up, so any leftover notification is cancelled too.
            clear()
        }
    }

    /**
     * Warns once as the logout deadline nears, and stands the warning down once the deadline
     * is well past or the plugin is turned off.
     */
    fun tick(gameInFront: Boolean) {
        if (!on) {
            // Turned off mid-warning: stand it down.
            if (warned) clear()
            return
        }

        val now = System.currentTimeMillis()
        val logoutAt = lastTouch + logoutMs()

        // The extra 5 s keeps a warning up briefly past the deadline. With a touch at T and the
        // defaults, the warning fires from T+270 s and stands down after T+305 s. Because this
        // return comes first, the same touch never warns twice.
        if (now > logoutAt + 5_000) {
            // Past the deadline: the warning has nothing left to say.
            if (warned) clear()
            return
        }

        // Warn once, as the deadline nears.
        if (!warned && logoutAt - now <= warnMs()) {
            warn(logoutAt, gameInFront)
        }
    }

    /** Fire a test warning right away, as if the game were in front. */
    fun test() {
        // The deadline is one warning window ahead, as a real warning would show at its start.
        warn(System.currentTimeMillis() + warnMs(), test = true, gameInFront = true)
    }

    /** Put the warning up: it stays until you touch the game (or turn the plugin off). A [test]
     *  warning does not count as a real one and clears itself after [warnMs]. */
    private fun warn(until: Long, gameInFront: Boolean, test: Boolean = false) {
        // A test leaves warned false, so tick can still raise a real warning over it. The delayed
        // clear below then sees warned true and leaves that warning alone.
        warned = !test
        prefs.store.edit().putLong("plugin.afk.until", until).apply()

        if (prefs.store.getBoolean("plugin.afk.vibrate", true)) buzz()
        if (prefs.store.getBoolean("plugin.afk.sound", true)) chime()
        // With the game in front, the buzz and chime alone carry the warning.
        if (!gameInFront) notifyAway(until)

        // Only a test clears itself; the real warning lives until you touch the game.
        if (test) Handler(context.mainLooper).postDelayed({ if (!warned) clear() }, warnMs())
    }

    private fun clear() {
        warned = false
        prefs.store.edit().remove("plugin.afk.until").apply()
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIFICATION)
    }

    private fun buzz() = Alarm.buzz(context, Alarm.LONG)

    private fun chime() = Alarm.chime(context)

    /** The game is in the background, so say it on the notification shade instead, with a live
     *  countdown to the logout. */
    private fun notifyAway(until: Long) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel has no sound or vibration because warn() plays its own buzz and chime.
        val chan = NotificationChannel(
            "afk", "AFK warning", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Shortly before the game logs you out for being idle."
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(chan)

        // Tapping it opens the game, or this app if the game can't be launched.
        val open = context.packageManager
            .getLaunchIntentForPackage("com.jagex.oldscape.android")
            ?: Intent(context, MainActivity::class.java)
        val tap = PendingIntent.getActivity(
            context, 1, open, PendingIntent.FLAG_IMMUTABLE
        )

        // setWhen with a counting-down chronometer has the system draw the seconds left until the
        // deadline. Auto-cancel removes it once tapped.
        val notification = Notification.Builder(context, "afk")
            .setSmallIcon(R.drawable.ic_compass)
            .setContentTitle("About to be logged out")
            .setContentText("Tap the game in the next few seconds to stay in.")
            // A live countdown, drawn by the system.
            .setWhen(until)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()

        nm.notify(NOTIFICATION, notification)
    }
}
