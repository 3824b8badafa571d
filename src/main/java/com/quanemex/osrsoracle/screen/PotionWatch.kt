/*
 * Keeps a map of running potions, keyed by family id, and feeds it from three sources each frame:
 * on-screen timer tiles, chat lines saying a potion is running out or gone, and chat lines
 * recording a drink. see() routes each source into that map. tick() then raises one warning per
 * entry once it is inside the warning window, and arms a main-thread callback for the next warning
 * due. Every change to the map is written to preferences as JSON so restore() can rebuild it on
 * construction. goneAt and the two dedupe maps are kept in memory only.
 */
package com.quanemex.osrsoracle.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.quanemex.osrsoracle.Alarm
import com.quanemex.osrsoracle.Prefs
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks active potions from on-screen timers and chat lines, and alerts
 * shortly before they run out.
 */
class PotionWatch(private val context: Context, private val prefs: Prefs) {
    /**
     * One tracked potion: endsAt is an epoch millisecond, warned blocks a second warning, seconds
     * is the full drink length, and minute is the chat minute of day of the drink that set it, or
     * null when a tile set the entry.
     */
    private class Active(
        val family: String,
        val label: String,
        val endsAt: Long,
        var warned: Boolean,
        val seconds: Int = 0,
        val minute: Int? = null)
    /**
     * Keyed by family id, so variants of one family share a single entry.
     */
    private val active = HashMap<String, Active>()
    /**
     * Dedupe maps from a key to the time that key was first handled; see() prunes them.
     */
    private val counted = HashMap<String, Long>()
    private val heard = HashMap<String, Long>()
    private val main = Handler(Looper.getMainLooper())
    private var lastTimers = ""
    /**
     * When chat last reported a family as worn off; tile() ignores that family's timer for 30
     * seconds after this.
     */
    private val goneAt = HashMap<String, Long>()
    private val tiles = TileClock()

    private val on get() = prefs.store.getBoolean("plugin.potion.on", false)
    /**
     * Stored in seconds with a default of 30, so the window is 30000 ms unless set.
     */
    private val warnMs get() = prefs.store.getLong("plugin.potion.warn", 30) * 1000

    init { restore() }

    /**
     * keepTimers runs before the on check, so the timer list is saved even with the plugin off.
     * Chat lines are handled before tiles, so a gone line seen this frame already blocks that
     * family's tile.
     */
    fun see(timers: List<Timer>, chat: ChatRead, shownAt: Long = System.currentTimeMillis()) {
        keepTimers(timers)
        if (!on) return
        // Forget old dedupe keys so the maps do not grow without bound.
        counted.entries.removeAll { shownAt - it.value > 1_800_000 }
        // Drink keys live 30 minutes, chat keys 15.
        heard.entries.removeAll { shownAt - it.value > 900_000 }
        for (c in chat.said) said(c, shownAt)
        for (d in chat.drinks) drank(d, shownAt)
        for (t in timers) tile(t, shownAt)
        tick()
    }

    /**
     * Updates the active entry for a potion from its on-screen timer, when the
     * liquid colour matches a known potion.
     */
    private fun tile(t: Timer, now: Long) {
        val known = Potions.knownOf(t) ?: return
        val id = known.id
        // Ignore the timer for a while after chat said this potion wore off.
        if (now - (goneAt[id] ?: 0L) < 30_000) return
        val drink = DrinkTemplates.drinks.firstOrNull { it.label == known.label }
        // A null result leaves the entry untouched; otherwise ends is the estimated end and slack
        // is the drift allowed before the entry is rewritten.
        val r = tiles.see(id, t.text, t.seconds, now, drink?.seconds?.let { it * 1000L }) ?: return
        val ends = r.ends
        val slack = r.slack
        val prior = active[id]
        if (prior == null) {
            // A new entry already inside the window starts as warned, so tick() raises no warning
            // for it. Without a known drink, seconds is the time left: an end 95.4 s away gives
            // 95.
            active[id] = Active(id, known.label, ends, ends - now <= warnMs,
                (drink?.seconds ?: ((ends - now) / 1000).toInt()))
            keepActive(); schedule()
            return
        }
        // Only a shift beyond slack rewrites the entry. warned is kept only while the new end is
        // still inside the window, so a timer pushed out by a fresh dose can warn again.
        if (abs(prior.endsAt - ends) > slack) {
            active[id] = Active(prior.family, prior.label, ends,
                prior.warned && ends - now <= warnMs, prior.seconds, prior.minute)
            keepActive(); schedule()
        }
    }

    private fun said(c: SaidSeen, now: Long) {
        // The key pairs the line id with its chat minute, or the current minute when the line has
        // none, so the same line re-read on later frames is handled once.
        val k = c.said.id + "@" + (c.minuteOfDay ?: (now / 60_000))
        if (heard.containsKey(k)) return
        heard[k] = now
        val cur = active[c.said.potion]
        // The chat line is newer than the drink that started the current entry.
        val advanced = cur != null && (cur.minute == null || c.minuteOfDay == null
            || c.minuteOfDay > cur.minute)
        // A gone line only clears an entry that predates it, and it raises no second alert if the
        // entry was already warned.
        if (c.said.kind == "gone") {
            if (cur == null || !advanced) return
            active.remove(c.said.potion); keepActive()
            goneAt[c.said.potion] = now
            tiles.forget(c.said.potion)
            if (cur.warned) return
            alert(now, "${Potions.label(c.said.potion)} has worn off")
            return
        }
        // A running-out line warns once for an unwarned entry, if the line is newer than the drink
        // or falls in the drink's minute.
        if (cur != null && !cur.warned
            && (advanced || cur.minute == c.minuteOfDay)) {
            cur.warned = true; alert(now, "${Potions.label(c.said.potion)} is running out"); keepActive(); return
        }
        // Without a tracked entry, only a close chat match raises the warning.
        if (cur == null && c.error < 0.035) {
            alert(now, "${Potions.label(c.said.potion)} is running out")
        }
    }

    /** Starts or extends the entry for a drink seen in chat. */
    private fun drank(d: DrinkSeen, now: Long) {
        // Without a chat minute, the drink counts as happening now.
        val at = d.minuteOfDay?.let { drankAt(it, now) } ?: now
        val k = d.drink.family + "@" + (d.minuteOfDay ?: (now / 60_000))
        if (counted.containsKey(k)) return
        counted[k] = now
        val ends = at + d.drink.seconds * 1000L
        // A drink already over, e.g. 300 s long but drunk 360 s ago, is ignored.
        if (ends < now) return
        val cur = active[d.drink.family]
        // Only a later end replaces the current entry.
        if (cur != null && cur.endsAt >= ends) return
        // warned starts false, so tick() can warn for the new dose.
        active[d.drink.family] = Active(d.drink.family, d.drink.label, ends, false,
            d.drink.seconds, d.minuteOfDay)
        keepActive(); schedule()
    }

    /** Turns a chat minute of day (UTC) into a drink time: today at that
     * minute, or yesterday if that lies more than a minute ahead, placed in
     * the middle of the minute.
     */
    private fun drankAt(minuteOfDay: Int, now: Long): Long {
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = now
        cal.set(java.util.Calendar.HOUR_OF_DAY, minuteOfDay / 60)
        cal.set(java.util.Calendar.MINUTE, minuteOfDay % 60)
        cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        val asked = cal.timeInMillis
        // Example: at 00:00:30 UTC, minute 1439 gives 23:59 today, which is more than a minute
        // ahead, so yesterday's 23:59:00 is used. That lies 90 s back, so the result is 23:59:30.
        val today = if (asked > now + 60_000) asked - 86_400_000L else asked
        // The minute is still running, so count from now.
        if (now - today < 60_000) return now
        return today + 30_000L
    }

    /**
     * Warns every unwarned entry inside the window, rounding the seconds left up and never below
     * 0, so 12.3 s left reads 13s. It then drops ended entries, saves on any change and re-arms
     * the callback.
     */
    private fun tick() {
        val now = System.currentTimeMillis()
        var fired = false
        for (a in active.values) {
            if (!a.warned && a.endsAt - now <= warnMs) {
                a.warned = true
                alert(now, "${a.label} runs out in ${((a.endsAt - now).coerceAtLeast(0) + 999) / 1000}s")
                fired = true
            }
        }
        // Drop entries 15 seconds after they end.
        if (active.values.removeAll { now > it.endsAt + 15000 } || fired) keepActive()
        schedule()
    }

    private fun schedule() {
        // Clearing every pending callback first leaves at most one tick queued. When all entries
        // are warned, nothing is posted, and ended entries wait for the next see().
        main.removeCallbacksAndMessages(null)
        active.values.filter { !it.warned }.minOfOrNull { it.endsAt - warnMs }?.let { at ->
            main.postDelayed({ tick() }, (at - System.currentTimeMillis()).coerceAtLeast(0))
        }
    }

    private fun keepActive() {
        // A null minute is stored as -1, which restore() reads back as null.
        val arr = JSONArray(active.values.map { JSONObject()
            .put("family", it.family).put("label", it.label).put("endsAt", it.endsAt)
            .put("warned", it.warned).put("seconds", it.seconds)
            .put("minute", it.minute ?: -1) })
        prefs.store.edit().putString("plugin.potion.active", arr.toString()).apply()
    }

    private fun restore() {
        val s = prefs.store.getString("plugin.potion.active", null) ?: return
        // runCatching skips a malformed stored string, but entries parsed before the failure stay
        // in the map.
        runCatching {
            val a = JSONArray(s)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val family = o.getString("family"); val endsAt = o.getLong("endsAt")
                val m = o.optInt("minute", -1)
                active[family] = Active(family, o.getString("label"), endsAt, o.optBoolean("warned"),
                    o.optInt("seconds"), if (m >= 0) m else null)
            }
        }
        // Warns for entries that entered the window while the app was not running, and arms the
        // callback.
        tick()
    }

    // Written only when the list changes.
    private fun keepTimers(timers: List<Timer>) {
        // Each timer is saved with its text, seconds, matched name and the top-left corner of its
        // tile.
        val s = JSONArray(timers.map { JSONObject().put("text", it.text)
            .put("seconds", it.seconds).put("potion", Potions.nameOf(it))
            .put("x", it.tile.x0).put("y", it.tile.y0) }).toString()
        if (s == lastTimers) return
        lastTimers = s
        prefs.store.edit().putString("screen.timers", s).apply()
    }

    private fun alert(now: Long, text: String) {
        // The time and text of the last alert are stored; sound and vibration each default to on.
        prefs.store.edit().putLong("plugin.potion.alertAt", now).putString("plugin.potion.alertText", text).apply()
        if (prefs.store.getBoolean("plugin.potion.sound", true)) Alarm.chime(context)
        if (prefs.store.getBoolean("plugin.potion.vibrate", true)) Alarm.buzz(context, Alarm.QUICK)
    }
}
