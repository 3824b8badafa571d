/*
 * Samples battery level, charging state and temperature from the sticky battery broadcast, at most
 * once per 30 s of ticks. Each reading goes to prefs through keep(), which writes only what
 * changed. If the plugin is on, low and hot checks follow, each with an armed flag so a condition
 * warns once until it clears. Warnings fire only while the game is in front and are recorded by
 * warn() along with a quick buzz.
 */
package com.quanemex.osrsoracle

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * The phone's own health.
 *
 * Reads the battery level, charging state and temperature at most every half minute, keeps them
 * in prefs, and warns when the battery runs low or the phone runs hot.
 *
 * Reads the sticky battery broadcast directly: no receiver stays registered and nothing polls in
 * between.
 */
class Battery(
    private val context: Context,
    private val prefs: Prefs,
) {

    companion object {
        /** The shortest gap between reads. */
        private const val EVERY_MS = 30_000L
    }

    /**
     * readAt starts at 0, so the first tick reads at once. The armed flags start true and drop
     * when their warning fires.
     */
    private var readAt = 0L
    private var lowArmed = true
    private var hotArmed = true

    private val on: Boolean get() = prefs.store.getBoolean("plugin.battery.on", false)

    fun tick(gameInFront: Boolean) {
        val now = System.currentTimeMillis()
        if (now - readAt < EVERY_MS) return
        readAt = now

        val b = try {
            // A null receiver just returns the current sticky battery intent without registering
            // anything. A throw or a null result ends this tick.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (_: Throwable) {
            null
        } ?: return

        val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // Clamped to at least 1 so a scale of 0 cannot divide by zero below.
        val scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        if (level < 0) return

        // Rounds to the nearest percent: level 7 on scale 9 gives (700 + 4) / 9 = 78, where plain
        // division would give 77.
        val pct = (level * 100L + scale / 2) / scale
        val status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Any plugged source, or a status of charging or full, counts as charging, so a full
        // battery on the charger is never called low.
        val charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        // Reported in tenths of a degree Celsius.
        val tempT = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // A missing temperature stays null, which skips storing it and skips the heat check. A
        // reading of 415 becomes 41.5.
        val temp = if (tempT != Int.MIN_VALUE) tempT / 10f else null

        // Keep the latest reading in prefs, whether or not the warnings are on.
        keep(pct, charging, temp)

        if (!on) return

        val lowAt = prefs.store.getLong("plugin.battery.at", 20L)
        val hotAt = prefs.store.getLong("plugin.battery.hot", 42L).toFloat()

        // With the default line of 20, it warns at 20% or below while unplugged and rearms only
        // above 22%, so wavering between 20 and 21 buzzes once.
        val low = !charging && pct <= lowAt
        // Rearm a few points above the line, so hovering on it doesn't rebuzz.
        if (charging || pct > lowAt + 2) lowArmed = true
        // Likewise rearm the heat warning two degrees below its line.
        if (temp != null && temp < hotAt - 2) hotArmed = true

        // Only warn while the game is in front; stay armed otherwise.
        if (!gameInFront) return

        // The armed flags survive time in the background, so a condition that held then warns on
        // the first tick in front. Low wins and returns, so a hot warning waits for the next read,
        // at least 30 s later.
        if (low && lowArmed && prefs.store.getBoolean("plugin.battery.lowOn", true)) {
            lowArmed = false
            warn("low")
            return
        }
        // With the default of 42, it warns at 42 °C or above and rearms below 40.
        if (temp != null && temp >= hotAt && hotArmed &&
            prefs.store.getBoolean("plugin.battery.hotOn", true)
        ) {
            hotArmed = false
            warn("hot")
        }
    }

    /** Keep the reading in prefs, writing only if something changed. */
    private fun keep(level: Long, charging: Boolean, temp: Float?) {
        val p = prefs.store
        val edit = p.edit()
        var dirty = false
        // The try covers the key holding another type, which getLong rejects. That case counts as
        // changed, and the key is overwritten.
        if (!p.contains("plugin.battery.level") || try {
                p.getLong("plugin.battery.level", -1)
            } catch (_: Throwable) {
                -1L
            } != level
        ) {
            edit.putLong("plugin.battery.level", level); dirty = true
        }
        if (!p.contains("plugin.battery.charging") ||
            p.getBoolean("plugin.battery.charging", false) != charging
        ) {
            edit.putBoolean("plugin.battery.charging", charging); dirty = true
        }
        // The temperature is only rewritten when it moves by half a degree or more.
        if (temp != null) {
            val old = try {
                p.getFloat("plugin.battery.temp", Float.NaN)
            } catch (_: Throwable) {
                Float.NaN
            }
            // Example: stored 41.2 and new 41.6 differ by 0.4, so nothing is written, while 41.7
            // is written. NaN from a missing or mistyped value always forces a write.
            if (old.isNaN() || kotlin.math.abs(old - temp) >= 0.5f) {
                edit.putFloat("plugin.battery.temp", temp); dirty = true
            }
        }
        // One apply covers every changed field, and nothing is written when nothing changed.
        if (dirty) edit.apply()
    }

    /** Record the warning and its kind in prefs, and buzz if that is turned on. */
    private fun warn(kind: String) {
        // The time and the kind, "low" or "hot", go out in a single edit.
        prefs.store.edit()
            .putLong("plugin.battery.alertAt", System.currentTimeMillis())
            .putString("plugin.battery.alertKind", kind)
            .apply()
        if (prefs.store.getBoolean("plugin.battery.vibrate", true)) Alarm.buzz(context, Alarm.QUICK)
    }
}
