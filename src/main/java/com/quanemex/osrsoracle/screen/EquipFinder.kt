package com.quanemex.osrsoracle.screen

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Finds the equipment panel on a frame at scale k. Runs of light pixels as long as a slot's border
 * vote, for every slot, on where the head slot would sit; the best candidates are then refined
 * against the borders of all slots.
 */
class EquipFinder {

    var last: EquipFound? = null
        private set
    var stages = ""
    var debug = ""

    fun find(frame: Frame, k: Double): EquipFound? {
        val t0 = System.nanoTime()
        val l = last
        // Same scale as last time: first try a small refine around the previous position.
        if (l != null && abs(l.k - k) < 0.01) {
            refine(frame, k, l.hx, l.hy, grid = 1, step = 1)?.let {
                if (it.seen >= EquipLayout.need) {
                    last = it
                    stages = "equip again ${(System.nanoTime() - t0) / 1000} us"
                    return it
                }
            }
        }
        val found = scan(frame, k)
        last = found
        stages = "equip scan ${(System.nanoTime() - t0) / 1_000_000} ms"
        return found
    }

    private fun scan(f: Frame, k: Double): EquipFound? {
        debug = ""

        // A run of light pixels as long as a slot's border may be the top or bottom edge of any
        // slot; for each slot it votes where the head tile would then be.
        val minRun = 20.0 * k
        val maxRun = 31.0 * k
        val from = (f.width * EquipLayout.fromX).toInt()
        val gap = 2.0 * k
        val votes = HashMap<Long, Int>()
        var runs = 0
        var y = 0
        while (y < f.height && runs < 2000) {
            val row = y * f.width
            var runFrom = -1
            var x = from
            while (x < f.width) {
                val on = near(f.pixels[row + x], EquipLayout.light, EquipLayout.tolerance)
                if (on && runFrom < 0) runFrom = x
                val ends = runFrom >= 0 && (!on || x + 2 >= f.width)
                if (ends) {
                    val runLen = (x - runFrom).toDouble()
                    if (runLen in minRun..maxRun) {
                        runs++
                        val right = runFrom - 4.0 * k
                        for (i in EquipLayout.offsets.indices) {
                            val (tc, tr) = EquipLayout.offsets[i]
                            val tileY = y - 1.5 * k - tr * k
                            scanVote(gap, votes, right - tc * k, tileY, i * 2)
                            scanVote(gap, votes, right - tc * k, y - 34.5 * k - tr * k, i * 2 + 1)
                        }
                    }
                    runFrom = -1
                }
                x += 2
            }
            y += 2
        }
        if (votes.isEmpty()) return null

        // Merge each candidate's votes with its eight neighbours', then keep the cells that saw the
        // most distinct slot edges.
        val pooled = votes.keys.map { key ->
            val gx = (key shr 32).toInt()
            val gy = key.toInt()
            var bits = 0
            for (dy in -1..1) for (dx in -1..1) {
                bits = bits or (votes[((gy + dx).toLong() and 0xffffffffL) or ((gx + dy).toLong() shl 32)] ?: 0)
            }
            Triple(gx, gy, Integer.bitCount(bits))
        }.filter { it.third >= minOf(8, EquipLayout.need) }.sortedByDescending { it.third }.take(6)

        var bestPanel: EquipFound? = null
        for ((gx, gy) in pooled) {
            val rough = refine(f, k, gx * gap, gy * gap, ceil(0.75 * gap).toInt(), 2) ?: continue
            val exact = refine(f, k, rough.hx, rough.hy, grid = 1, step = 1) ?: continue
            debug += "(${gx},${gy})->" +
                "${"%.1f".format(rough.hx)},${"%.1f".format(rough.hy)} ${rough.seen} / " +
                "${"%.1f".format(exact.hx)},${"%.1f".format(exact.hy)} ${exact.seen}; "
            if (exact.seen >= EquipLayout.need && (bestPanel == null || exact.score > bestPanel.score))
                bestPanel = exact
        }
        return bestPanel
    }

    /** Tries each head position within grid steps of (ox, oy) and keeps the one whose slot borders match best. */
    private fun refine(f: Frame, k: Double, ox: Double, oy: Double, grid: Int, step: Int): EquipFound? {
        var best: EquipFound? = null
        for (gy in -grid..grid) for (gx in -grid..grid) {
            val hx = ox + gx * step
            val hy = oy + gy * step
            var seen = 0
            var score = 0.0
            for (i in EquipLayout.offsets.indices) {
                val (tc, tr) = EquipLayout.offsets[i]
                val s = boxScore(f, k, hx + tc * k, hy + tr * k)
                score += s
                if (s >= EquipLayout.boxShare) seen++
            }
            if (best == null || score > best.score)
                best = EquipFound(hx, hy, k, seen, score)
        }
        return best
    }

    /** Sets bit `bit` in the vote of the grid cell holding (px, py); cells are `step` apart. */
    private fun scanVote(step: Double, votes: HashMap<Long, Int>, px: Double, py: Double, bit: Int) {
        val gx = (px / step).roundToInt().toLong()
        val gy = (py / step).roundToInt().toLong()
        val key = (gx shl 32) or (gy and 0xffffffffL)
        votes[key] = (votes[key] ?: 0) or (1 shl bit)
    }

    companion object {
        /** Share of border samples matching the slot's dark and light border lines, for the 36px
         *  box with the top-left corner at (tx, ty). */
        fun boxScore(f: Frame, k: Double, tx: Double, ty: Double): Double {
            if (tx < 0 || ty < 0 || tx + EquipLayout.TILE * k >= f.width || ty + EquipLayout.TILE * k >= f.height) return 0.0
            var hits = 0
            var total = 0
            fun at(u: Double, v: Double, column: Int) {
                val p = f.pixels[(ty + v * k).toInt() * f.width + (tx + u * k).toInt()]
                total++
                if (near(p, column, EquipLayout.tolerance)) hits++
            }
            var mid = 6.5
            while (mid < 30.0) {
                at(mid, 0.5, EquipLayout.dark); at(mid, 1.5, EquipLayout.light)
                at(mid, 35.5, EquipLayout.dark); at(mid, 34.5, EquipLayout.light)
                at(0.5, mid, EquipLayout.dark); at(1.5, mid, EquipLayout.light)
                at(35.5, mid, EquipLayout.dark); at(34.5, mid, EquipLayout.light)
                mid += 2.0
            }
            return hits.toDouble() / total
        }

        fun near(p: Int, c: Int, tol: Int): Boolean =
            abs(((p shr 16) and 0xff) - ((c shr 16) and 0xff)) +
                abs(((p shr 8) and 0xff) - ((c shr 8) and 0xff)) +
                abs((p and 0xff) - (c and 0xff)) <= tol
    }
}
