/*
 * Turns a stream of possibly misread XP numbers into confirmed values, a total gain and a rate per
 * hour. see() filters out one-off misreads by counting repeats, then either moves the nearest
 * track up or starts a new track. Each track keeps timed gain samples, and perHour() reads them
 * back. base stores each track's gain at reset() so that gained counts only from that point.
 */
package com.quanemex.osrsoracle.screen

/**
 * Follows the XP amount read from the screen and works out the gain and the rate per hour.
 *
 * A reading that continues an existing track (not below it and at most STEP above it) is
 * taken when it matches the track or has been seen twice in a row; any other reading has to
 * be seen three times in a row before it starts a new track. Several tracks can exist at once.
 */
class XpTracker(private val windowMs: Long = 300_000L) {
    /**
     * pending holds the last reading and repeats how many times in a row it has come.
     */
    private var pending: Long? = null
    private var repeats = 0
    var shown: Long? = null
        private set

    fun see(xp: Long, now: Long) {
        if (pending != xp) { pending = xp; repeats = 1 } else repeats++
        // The closest track that this reading can continue.
        val t = tracks.filter { xp >= it.value && xp - it.value <= STEP }.minByOrNull { xp - it.value }
        when {
            // For a track at 1000, a first reading of 1050 is held back, and the same reading on
            // the next call is taken.
            t != null && (xp == t.value || repeats >= 2) -> {
                t.value = xp; t.lastAt = now
                t.seen.addLast(now to (xp - t.start))
                // Samples are dropped only while the second one is already outside the window, so
                // the first sample stays as a baseline at or before the cutoff.
                while (t.seen.size > 2 && t.seen[1].first <= now - windowMs) t.seen.removeFirst()
                shown = xp
            }
            t == null && repeats >= SURE -> {
                val fresh = Track(xp, xp); fresh.lastAt = now; fresh.seen.addLast(now to 0L)
                tracks.add(fresh); base[fresh] = 0
                // Tracks idle for more than 30 minutes are dropped.
                tracks.removeAll { now - it.lastAt > 30 * 60_000L && it !== fresh }
                shown = xp
            }
        }
    }

    /** Per track, the gain it had at the last reset. */
    private val base = HashMap<Track, Long>()

    /** The XP gained on all tracks since the last reset. */
    val gained: Long get() = tracks.sumOf { (it.value - it.start) - (base[it] ?: 0) }
    /**
     * Tracks created after a reset start with a base of 0, so their whole gain counts.
     */
    fun reset() { for (t in tracks) base[t] = t.value - t.start }

    /** The XP per hour over the last `windowMs`, added up over the tracks, or null when
     *  there are no tracks or less than 20 seconds to measure over. */
    fun perHour(now: Long): Long? {
        if (tracks.isEmpty()) return null
        val cutoff = now - windowMs
        var since = now; var earned = 0L
        for (t in tracks) {
            if (t.seen.isEmpty()) continue
            // With cutoff 100000 and samples (50000, 0), (200000, 500), (400000, 1000), the
            // baseline becomes (100000, 0), the earned gain is 1000, and over 300000 ms that is
            // 12000 per hour.
            val (at, xp) = t.seen.lastOrNull { it.first <= cutoff }?.let { cutoff to it.second } ?: t.seen.first()
            earned += t.seen.last().second - xp
            // The earliest baseline across all tracks sets the time span the summed gain is
            // divided over.
            since = minOf(since, at)
        }
        val elapsed = now - since
        return if (elapsed < 20_000) null else maxOf(0, earned) * 3_600_000L / elapsed
    }

    private class Track(var value: Long, val start: Long) {
        var lastAt = 0L
        /**
         * Each sample pairs a time with the gain since start.
         */
        val seen = ArrayDeque<Pair<Long, Long>>()
    }

    private val tracks = mutableListOf<Track>()

    companion object {
        const val SURE = 3
        const val STEP = 150_000L
    }
}
