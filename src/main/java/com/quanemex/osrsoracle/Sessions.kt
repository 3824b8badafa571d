/*
 * Turns periodic foreground readings into play sessions, keeping every durable fact in prefs.store
 * so a session survives a process restart. tick runs step, which turns changes in inFront into
 * calls to enter and leave, and also handles the first tick of a process and long gaps between
 * ticks. enter either resumes a paused session or ends the old one and starts a new one. leave
 * pauses the session and may store a summary built from chat lines and loot keys, while end clears
 * the session keys. The in-memory xp is written to the store on leave and read back on resume or
 * restart.
 */
package com.quanemex.osrsoracle

import android.content.Context
import android.util.Log

import com.quanemex.osrsoracle.screen.ChatLog

import java.util.Locale

import kotlin.math.abs
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a session summary automatically, with nothing to start or stop.
 *
 * A session survives short breaks away from the game; after a longer absence it ends and a new one begins on your return. Minutes actually in front of the screen count as playing time; time away is booked separately. On leaving, a summary of playing time, XP, loot, kill counts and level-ups is stored and a reminder is set for when the away window has passed.
 */
class Sessions(
    private val context: Context,
    private val prefs: Prefs,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val store get() = prefs.store
    // XP credited during the current stretch in front of the game; it is persisted only by leave
    // and reloaded from plugin.summary.xp when a session resumes.
    private var xp = 0L
    // Last raw xpGained reading; null means the next reading only sets a baseline, so a value seen
    // before a pause is never diffed against one seen after it.
    private var xpSeen: Long? = null
    private var wasInFront = false
    // Zero marks the first tick of this process.
    private var lastTick = 0L
    /** Allowed time away before a session ends, in ms. Defaults to five minutes, kept between 1 and 60. */
    private val awayMs get() = store.getLong("plugin.summary.minutes", 5).coerceIn(1, 60) * 60_000L
    // A session is open exactly while startAt is stored; end removes that key.
    private val open get() = store.contains("plugin.summary.startAt")

    /** [inFront] = the game app is on top. Never throws. */
    fun tick(inFront: Boolean) {
        // An exception leaves any store edits already applied by step in place.
        runCatching { step(inFront) }.onFailure { Log.w("OracleSessions", "tick", it) }
    }

    private fun step(inFront: Boolean) {
        val now = clock()
        // The order below matters: gap handling can reset wasInFront before the edge checks read
        // it.
        if (lastTick == 0L) {
            // A fresh process is not automatically a new session. The plugin may have been restarted
            // while the game was away, so close the open session at the last screen reading.
            if (open && !store.contains("plugin.summary.leftAt")) {
                xp = store.getLong("plugin.summary.xp", 0L)
                // The leave time is clamped into the session: with startAt 1000, screen.at 500 and
                // now 9000, leave runs at 1000.
                leave(store.getLong("screen.at", now)
                    .coerceIn(store.getLong("plugin.summary.startAt", now), now))
            }
        } else if (now - lastTick > awayMs && wasInFront) {
            // The previous reading was still inside the game. A stopped status tag is not work:
            // count the session as left at the last tick instead of crediting the entire outage.
            leave(lastTick)
            wasInFront = false
        }
        lastTick = now

        // enter runs before countXp, so a new or resumed session takes its first reading as a
        // baseline and credits nothing for it.
        if (inFront && !wasInFront) enter(now)        // First glance or return to the game.
        if (!inFront && wasInFront) leave(now)        // Alt-tab away: the session pauses.
        if (inFront) countXp()                        // Count XP only while you watch.
        // Stepped away past the window: the session ends.
        val leftAt = store.getLong("plugin.summary.leftAt", 0)
        // leftAt is still zero or just set when leave ran on this same tick, so a session ends
        // only on a later tick while away.
        if (!inFront && leftAt > 0 && now - leftAt > awayMs) end()

        wasInFront = inFront
    }

    private fun enter(now: Long) {
        val leftAt = store.getLong("plugin.summary.leftAt", 0)
        // A resume needs an open session that is paused and still inside the away window; anything
        // else starts a new session.
        if (open && leftAt > 0 && now - leftAt <= awayMs) {
            // Brief errand. Book the gap as time away, not as playtime.
            val gap = now - leftAt
            val lootStart = store.getLong("plugin.loot.startAt", now)
            store.edit()
                .putLong("plugin.summary.awayMs", store.getLong("plugin.summary.awayMs", 0L) + gap)
                .putLong("plugin.loot.awayMs",
                    store.getLong("plugin.loot.awayMs", 0L) + min(gap, now - lootStart))
                .remove("plugin.summary.leftAt").remove("plugin.loot.pausedAt")
                .putString("plugin.summary.history", history().let { h -> JSONArray(
                    (0 until h.length()).map(h::getJSONObject)
                        .filterNot { it.optLong("start") == store.getLong("plugin.summary.startAt", -1) }
                ) }.toString())
                .apply()
            // The session-over reminder set by leave no longer applies.
            Reminders.cancel(context, "summary.session")
            xp = store.getLong("plugin.summary.xp", 0L)
            xpSeen = null
        } else {
            // Too long away or no open session: close any old one and start afresh.
            if (open) end()
            start(now)
        }
    }

    private fun start(now: Long) {
        xp = 0L; xpSeen = null
        // The coin baseline is stored only when the count is exact; otherwise any older baseline
        // is removed.
        val coins = exactCoins()
        store.edit()
            .putLong("plugin.summary.startAt", now)
            .putLong("plugin.summary.awayMs", 0)
            .putLong("plugin.summary.xp", 0)
            .remove("plugin.summary.leftAt")
            .putLong("plugin.loot.startAt", now).putLong("plugin.loot.awayMs", 0)
            .remove("plugin.loot.pausedAt").remove("plugin.loot.gp").remove("plugin.loot.gpAt")
            .apply { if (coins != null) putLong("plugin.loot.coinsStart", coins) else remove("plugin.loot.coinsStart") }
            .apply()
    }

    /** The coin count is exact only when its text has no K or M suffix. */
    private fun exactCoins(): Long? {
        if (!store.contains("screen.coins")) return null
        val text = store.getString("screen.coinsText", null) ?: return null
        // A count shown as "12K" is rounded, so it yields null rather than a misleading number.
        return if (text.endsWith("K") || text.endsWith("M")) null
            else store.getLong("screen.coins", 0L)
    }

    /** Reads XP earned since the last tick. Tolerate a missing box: the XP is simply omitted. */
    private fun countXp() {
        // A missing box returns early and leaves xpSeen as it was, so the next reading is still
        // diffed against the last one seen.
        if (!store.contains("screen.xpGained")) return
        val now = store.getLong("screen.xpGained", 0)
        // With prev 5000 and now 200, nothing is credited and 200 becomes the baseline.
        xpSeen?.let { prev -> if (now > prev) xp += now - prev }   // A regression is a new box.
        xpSeen = now
    }

    /** Pauses the session and, when it qualifies, stores its summary with a reminder once the away window has passed. */
    private fun leave(at: Long) {
        // leave does nothing when no session is open or it is already paused.
        if (!open || store.contains("plugin.summary.leftAt")) return
        // leftAt, xp and pausedAt are written on both branches; only the summary and reminder
        // depend on qualifying.
        val pause = store.edit().putLong("plugin.summary.leftAt", at)
            .putLong("plugin.summary.xp", xp).putLong("plugin.loot.pausedAt", at)
        // Both flags must be on; screen.feature counts as on when absent.
        val live = store.getBoolean("plugin.summary.on", false) &&
            store.getBoolean("screen.feature", true)
        // Brief alt-tab checks neither show nor store a message. A longer stay qualifies.
        val summary = runCatching { summary(at) }.getOrNull()
        if (live && summary != null && summary.optLong("played") >= MIN_PLAYED) {
            // The newest summary comes first; older ones beyond the cap are dropped.
            val old = history()
            val list = JSONArray().put(summary)
            for (i in 0 until old.length())
                // The new summary takes one of the KEEP slots, and an older entry with the same
                // start is replaced rather than duplicated.
                if (list.length() < KEEP && old.getJSONObject(i).optLong("start") != summary.optLong("start"))
                    list.put(old.getJSONObject(i))
            pause.putString("plugin.summary.history", list.toString())
            pause.apply()
            // The reminder fires at the moment step would end the session.
            Reminders.set(context, "summary.session", at + awayMs,
                "Session over: ${length(summary.optLong("played"))} played",
                text(summary), 0L)
        } else {
            pause.apply()
        }
        xpSeen = null
    }

    private fun end() {
        // Loot keys and history survive the end; start resets the loot keys.
        store.edit().remove("plugin.summary.startAt").remove("plugin.summary.leftAt")
            .remove("plugin.summary.awayMs")
            .remove("plugin.summary.xp").apply()
        xp = 0L; xpSeen = null
    }

    private fun history(): JSONArray =
        runCatching { JSONArray(store.getString("plugin.summary.history", "[]")) }.getOrDefault(JSONArray())

    private class Drop(val item: String, val n: Long, val coins: Long?)

    /** Extracts drops, kill counts and levels from the chat log, inside the time window. */
    private fun summary(at: Long): JSONObject {
        val start = store.getLong("plugin.summary.startAt", at)
        // Time spent away does not count as played.
        val activeMs = (at - start - store.getLong("plugin.summary.awayMs", 0L)).coerceAtLeast(0L)

        // Chat lines from the session, with half a minute of slack at each end.
        val lines = runCatching {
            ChatLog.of(context).query("", setOf("drop", "killcount", "levelup"), 5000)
        }.getOrDefault(emptyList()).filter { it.at in (start - 30_000)..(at + 30_000) }
            .sortedBy { it.at }

        // "1,234" becomes 1234; anything that is not a number gives null.
        fun num(s: String) = s.replace(",", "").toLongOrNull()
        val drops = lines.filter { it.kind == "drop" }.mapNotNull { e ->
            DROP.find(e.body)?.let { Drop(it.groupValues[2], num(it.groupValues[1]) ?: 1, num(it.groupValues[3])) }
        }
        // Prefer the loot tracker's reading; otherwise sum the coin values of the drops.
        val gpTracked = store.getBoolean("plugin.loot.on", false)
            // A stored zero is a valid reading, distinct from none.
            && store.contains("plugin.loot.gp")
            // Only a reading from this session counts.
            && store.getLong("plugin.loot.gpAt", 0) >= store.getLong("plugin.loot.startAt", start)
        val gp = if (gpTracked) store.getLong("plugin.loot.gp", 0L)
                 else drops.sumOf { d -> d.coins ?: 0L }

        val out = JSONObject().put("start", start).put("end", at)
            .put("played", activeMs)            // Playing time in front of the screen.
            .put("xp", xp)
            .put("gp", gp).put("gpFrom", if (gpTracked) "loot" else "drops")
        // The five most valuable drops are listed, and drops without a value sort last.
        out.put("drops", JSONArray(drops.sortedByDescending { it.coins ?: -1L }.take(5).map {
            JSONObject().put("item", it.item).put("n", it.n).put("coins", it.coins ?: JSONObject.NULL)
        })).put("dropCount", drops.size)

        val kills = linkedMapOf<String, Pair<Int, Long>>()   // Boss -> (count, kill count)
        for (e in lines) {
            val m = KC.find(e.body) ?: continue
            val boss = m.groupValues[1]
            // Two Zulrah lines ending at kill count 57 give (2, 57): the count increments and the
            // last kill count seen wins.
            kills[boss] = ((kills[boss]?.first ?: 0) + 1) to (num(m.groupValues[2]) ?: 0L)
        }
        out.put("kills", JSONArray(kills.map { (b, v) ->
            JSONObject().put("boss", b).put("kills", v.first).put("kc", v.second)
        }))

        val lvl = linkedMapOf<String, Pair<Int, Int?>>()     // Skill -> (times, to level)
        for (e in lines) {
            val m = LEVEL.find(e.body) ?: continue
            val skill = m.groupValues[1].replaceFirstChar { it.uppercase() }
            // A line without "You are now level" keeps the previously seen level for that skill.
            lvl[skill] = ((lvl[skill]?.first ?: 0) + 1) to (m.groupValues[2].toIntOrNull() ?: lvl[skill]?.second)
        }
        out.put("levels", JSONArray(lvl.map { (s, v) ->
            JSONObject().put("skill", s).put("gained", v.first).put("level", v.second ?: JSONObject.NULL)
        }))
        return out
    }

    private fun text(s: JSONObject): String {
        val parts = ArrayList<String>()
        // XP is left out when it is zero or less, and gp only when it is exactly zero, so a loss
        // still shows.
        parts.add(listOfNotNull(
            length(s.optLong("played")) + " played",
            s.optLong("xp").takeIf { it > 0 }?.let { "${short(it)} XP" },
            s.optLong("gp").takeIf { it != 0L }?.let { "${short(it)} gp" },
        ).joinToString(" · "))
        s.optJSONArray("kills")?.takeIf { it.length() > 0 }?.let { a ->
            parts.add("Kills: " + (0 until a.length()).joinToString(", ") { i ->
                val k = a.getJSONObject(i); "${k.optString("boss")} x${k.optInt("kills")} (kc ${k.optLong("kc")})"
            })
        }
        s.optJSONArray("drops")?.takeIf { it.length() > 0 }?.let { a ->
            parts.add("Drops: " + (0 until a.length().coerceAtMost(3)).joinToString(", ") { i ->
                val d = a.getJSONObject(i); val n = d.optLong("n"); val c = d.optLong("coins").takeIf { !d.isNull("coins") }
                (if (n > 1) "$n x " else "") + d.optString("item") + (c?.let { " (${short(it)})" } ?: "")
            })
        }
        s.optJSONArray("levels")?.takeIf { it.length() > 0 }?.let { a ->
            parts.add("Levels: " + (0 until a.length()).joinToString(", ") { i ->
                val l = a.getJSONObject(i); "${l.optString("skill")}${if (l.isNull("level")) "" else " ${l.optInt("level")}"}"
            })
        }
        return parts.joinToString("\n")
    }

    companion object {
        const val MIN_PLAYED = 2 * 60_000L
        const val KEEP = 20

        private val DROP = Regex("""^(?:Valuable|Untradeable) drop: (?:([\d,]+) x )?(.+?)(?: \(([\d,]+) coins?\))?\.?$""")
        /**
         * Group 1 is the boss or activity name and group 2 its comma-formatted count.
         */
        val KC = Regex("""^Your (.+?) (?:kill|success|completion|harvest|chest|subdued|opened|rescue) count is: ([\d,]+)""")
        val LEVEL = Regex("""just advanced (?:a |an |your )?(.+?) level\.?(?:.*?You are now level (\d+))?""")

        /** "2h 14m" or "35m" */
        fun length(ms: Long): String { val t = ms / 60_000; return if (t >= 60) "${t / 60}h ${t % 60}m" else "${t}m" }

        /** 1.20M / 340K / 950 */
        fun short(n: Long): String {
            // Thresholds use the absolute value and the output keeps the sign, so -1500 gives
            // "-1.5K". Locale.UK fixes the decimal point: 12345 gives "12.3K", 340000 gives "340K"
            // and 1200000 gives "1.20M".
            val a = abs(n)
            return when {
                a < 1_000 -> n.toString()
                a < 1_000_000 -> String.format(Locale.UK, if (a < 100_000) "%.1fK" else "%.0fK", n / 1_000.0)
                else -> String.format(Locale.UK, "%.2fM", n / 1_000_000.0)
            }
        }
    }
}
