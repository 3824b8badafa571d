/*
 * Schedules reminder notifications with AlarmManager and keeps each reminder as JSON (at, title,
 * text, every) in a private preference file keyed by its id. set stores and then arms; fire shows
 * the notification and then deletes a one-shot or moves a repeat on to its next future time and
 * arms it again. rearm rebuilds every alarm from storage. The id's hashCode is the request code of
 * both PendingIntents and the notification id, so cancel reaches the stored entry, the alarm and
 * the posted notification.
 */
package com.quanemex.osrsoracle

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject

/**
 * Reminders delivered through AlarmManager. Each one is persisted as JSON so
 * rearm can schedule it again after the alarms are gone.
 */
object Reminders {
    const val FIRE = "com.quanemex.osrsoracle.REMIND"
    private const val CHANNEL = "reminders"

    private fun store(context: Context) =
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    /** Arm (or replace) one reminder. */
    fun set(context: Context, id: String, at: Long, title: String, text: String, every: Long) {
        // Store first, arm second: an alarm that fires reads the storage.
        store(context).edit()
            .putString(id, JSONObject().put("at", at).put("title", title).put("text", text).put("every", every).toString())
            .apply()
        arm(context, id, at)
    }

    fun cancel(context: Context, id: String) {
        store(context).edit().remove(id).apply()
        context.getSystemService(AlarmManager::class.java).cancel(pending(context, id))
        context.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
    }

    /** Arm every stored reminder again; ones already due fire now, and repeats
     *  march on to their next future fire rather than replaying missed ones. */
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        for (id in store(context).all.keys) {
            // Entries whose JSON cannot be parsed are skipped but stay stored.
            val r = read(context, id) ?: continue
            val at = r.optLong("at")
            if (at <= now) { fire(context, id); continue }
            arm(context, id, at)
        }
    }

    /** The alarm fired: notify, then re-arm repeats or retire one-shots. */
    fun fire(context: Context, id: String) {
        val r = read(context, id) ?: return
        show(context, id, r.optString("title"), r.optString("text"))
        val every = r.optLong("every")
        // optLong gives 0 when every is missing, so no repeat means a one-shot that is deleted
        // once shown.
        if (every <= 0) { store(context).edit().remove(id).apply(); return }
        var next = r.optLong("at") + every
        val now = System.currentTimeMillis()
        // Example: at 1000, every 300, now 1950 goes 1300, 1600, 1900, all due, then 2200; missed
        // fires are skipped, not replayed.
        while (next <= now) next += every
        store(context).edit().putString(id, r.put("at", next).toString()).apply()
        arm(context, id, next)
    }

    private fun read(context: Context, id: String): JSONObject? {
        val raw = store(context).getString(id, null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private fun pending(context: Context, id: String): PendingIntent {
        // The data URI keeps each reminder's intent distinct: Intent.filterEquals
        // ignores the extras bundle.
        val intent = Intent(context, ReminderAlarm::class.java).setAction(FIRE)
            .setData(Uri.parse("oracle-remind:$id"))
            .putExtra("id", id)
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent rather than making a
        // second one.
        return PendingIntent.getBroadcast(
            context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun arm(context: Context, id: String, at: Long) {
        val am = context.getSystemService(AlarmManager::class.java)
        val pi = pending(context, id)
        // Before API 31 exact alarms need no permission check.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // Inexact when exact alarms are not allowed, and again as a fallback
        // when scheduling throws.
        val scheduled = runCatching {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }.isSuccess
        if (!scheduled) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    private fun show(context: Context, id: String, title: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Made before every notify; creating a channel that already exists does not make a second
        // one.
        val channel = NotificationChannel(CHANNEL, "Timers and resets", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "A crop grown, the birdhouses full, the dailies reset."
        nm.createNotificationChannel(channel)
        // Tapping the notification opens MainActivity, clearing anything above it.
        val launch = PendingIntent.getActivity(
            context, id.hashCode(),
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_compass)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(launch)
            .setAutoCancel(true)
            .build()
        // A failed notify is swallowed, so fire still goes on to reschedule.
        runCatching { nm.notify(id.hashCode(), note) }
    }
}
