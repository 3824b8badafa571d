/*
 * Receives the reminder alarms and fires the reminder they name; after boot, arms every stored
 * reminder again.
 */
package com.quanemex.osrsoracle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Reminders.FIRE -> intent.getStringExtra("id")?.let { Reminders.fire(context, it) }
            Intent.ACTION_BOOT_COMPLETED -> Reminders.rearm(context)
        }
    }
}
