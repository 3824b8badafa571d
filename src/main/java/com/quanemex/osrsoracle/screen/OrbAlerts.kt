/*
 * Buzzes once when an orb crosses its line, like Capture's HP alert: prayer falling below its
 * percentage, run energy falling below its value, and the special attack reaching its value.
 * Each alert has its own switch, vibration switch and line, and keeps the time it last fired.
 */
package com.quanemex.osrsoracle.screen

import android.content.Context
import com.quanemex.osrsoracle.Alarm
import com.quanemex.osrsoracle.Prefs

class OrbAlerts(private val context: Context, private val prefs: Prefs) {
    /** Per orb, whether it stood past its line at the last reading. */
    private val past = HashMap<String, Boolean>()

    fun see(f: Facts) {
        check("prayer", f.prayerShare?.let { it * 100 }, 25, below = true)
        check("run", f.run?.toDouble(), 20, below = true)
        check("spec", f.spec?.toDouble(), 100, below = false)
    }

    private fun check(orb: String, value: Double?, line: Long, below: Boolean) {
        value ?: return
        val at = prefs.store.getLong("plugin.$orb.at", line)
        val on = prefs.store.getBoolean("plugin.$orb.on", true) && if (below) value < at else value >= at
        // Only the crossing.
        if (on && past[orb] != true) {
            prefs.store.edit().putLong("plugin.$orb.alertAt", System.currentTimeMillis()).apply()
            if (prefs.store.getBoolean("plugin.$orb.vibrate", true)) Alarm.buzz(context, Alarm.QUICK)
        }
        past[orb] = on
    }
}
