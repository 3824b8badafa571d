/*
 * Estimates when a tile countdown ends from its shown text, keeping one latest reading per family.
 * A call to see confirms a reading only when the stored one agrees, then replaces it; forget
 * starts a family afresh.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs

/**
 * Tracks the clock readings of tile effects per family, and reports a reading once a previous
 * reading of the same family agrees with it.
 */
class TileClock {
    /** One clock reading of [text] taken at [at], ending at [ends] give or take [slack] millis. */
    data class Reading(val text: String, val at: Long, val ends: Long, val slack: Long)

    /**
     * Only the latest accepted reading per family is kept.
     */
    private val last = HashMap<String, Reading>()

    /** Forgets a family, so its next reading is not compared with an old one. */
    fun forget(family: String) {
        last.remove(family)
    }

    /**
     * Reads a family's clock out of [text] at [now] and remembers it. Returns the reading when the
     * family's previous reading, at most [AGREE_WITHIN_MS] old, places its end within both
     * readings' slack; otherwise null. Also null, without remembering it, when the reading ends
     * more than 1.5 seconds after [lastsMs].
     */
    fun see(family: String, text: String, seconds: Int, now: Long, lastsMs: Long?): Reading? {
        val before = last[family]
        // A seconds reading ends close to the figure shown. A minutes reading that follows a
        // reading of the minute above has just crossed that boundary; otherwise it may end
        // anywhere within its minute.
        val (ends, slack) = when {
            // E.g. "12s" with seconds 12 ends 12,500 ms from now with slack 1,500, so anywhere
            // from 11,000 to 14,000.
            text.endsWith("s") -> seconds * 1000L + 500 to 1500L
            before != null && before.text == "${seconds / 60 + 1}m" && now - before.at < 2500L ->
                (now - before.at).let { (seconds / 60 + 1) * 60_000L - it / 2 } to 1500L
            else -> seconds * 1000L + 30_000 to 31_000L
        }
        // A rejected reading leaves the stored one in place.
        if (lastsMs != null && ends - slack > lastsMs + 1500L) return null
        val reading = Reading(text, now, now + ends, slack)
        last[family] = reading
        // The two end windows must overlap, so the end times may differ by at most the sum of both
        // slacks, e.g. 3,000 ms for two seconds readings.
        return reading.takeIf { before != null && now - before.at <= AGREE_WITHIN_MS && abs(it.ends - before.ends) <= it.slack + before.slack }
    }

    companion object {
        /** The oldest a previous reading may be and still confirm a new one. */
        const val AGREE_WITHIN_MS = 4000L
    }
}
