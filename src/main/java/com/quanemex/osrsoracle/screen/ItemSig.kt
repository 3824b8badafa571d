/*
 * Reduces an item icon to a fixed-size signature and scores how far apart two signatures are. of()
 * crops to the pixels the predicate accepts and records each cell's coverage and mean colour,
 * while distance() folds size, coverage and colour gaps into one score.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs

/**
 * An item icon's signature: its bounding size and, on a GRID by GRID grid,
 * each cell's coverage (0 to 15) and average colour.
 */
class ItemSig(
    val w: Int,
    val h: Int,
    val cov: IntArray,
    val rgb: IntArray,
) {
    /** How different two signatures are; 0 when they are the same. */
    fun distance(o: ItemSig): Double {
        // A 30 by 28 icon against a 32 by 28 one gives (2 + 0) * 0.03 = 0.06.
        var size = (abs(w - o.w) + abs(h - o.h)) * 0.03
        var shape = 0.0
        var tone = 0.0
        var weight = 0.0
        for (i in 0 until GRID * GRID) {
            // A cell's colour weighs in by how solid it is on both icons.
            shape += abs(cov[i] - o.cov[i]) / 15.0
            // Colour counts only where both icons cover the cell, weighted by the thinner coverage
            // scaled to 0..1, so one cell's summed channel gap adds at most 765 times that weight.
            val smaller = minOf(cov[i], o.cov[i]) / 15.0
            if (smaller > 0) {
                val a = rgb[i]
                val b = o.rgb[i]
                tone += smaller *
                        (abs((a shr 16 and 0xff) - (b shr 16 and 0xff)) +
                                abs((a shr 8 and 0xff) - (b shr 8 and 0xff)) +
                                abs((a and 0xff) - (b and 0xff)))
                weight += smaller
            }
        }
        // Size and shape add to the tone difference, which counts 1.0 when
        // no cell is shared.
        size += shape / (GRID * GRID) * 1.5
        // tone / weight is a weighted mean gap over three channels, so dividing by 255 puts it in
        // 0..3. Shape adds at most 1.5, when every cell differs by the full 15.
        return size + if (weight > 0) tone / weight / 255.0 else 1.0
    }

    companion object {
        /** The grid each signature is averaged onto, whatever the icon's
         *  size — so two icons compare cell for cell. */
        const val GRID = 8

        /** Grey stone: red and green close, blue a little below red, of
         *  middling brightness. */
        fun stone(r: Int, g: Int, b: Int) =
            abs(r - g) <= 6 && r - b in 0..12 && r in 40..104

        /**
         * An icon's signature from the pixels where [item] holds, cropped to
         * their bounds; null when it holds nowhere.
         */
        fun of(w: Int, h: Int, argb: IntArray, item: (Int) -> Boolean): ItemSig? {
            // Bounds start inverted so the first accepted pixel sets all four; x1 stays -1 only
            // when no pixel is accepted.
            var x0 = w
            var y0 = h
            var x1 = -1
            var y1 = -1
            for (y in 0 until h) for (x in 0 until w) if (item(y * w + x)) {
                if (x < x0) x0 = x
                if (x > x1) x1 = x
                if (y < y0) y0 = y
                if (y > y1) y1 = y
            }
            if (x1 < 0) return null
            val bw = x1 - x0 + 1
            val bh = y1 - y0 + 1
            val count = IntArray(GRID * GRID)
            val hits = IntArray(GRID * GRID)
            val sr = LongArray(GRID * GRID)
            val sg = LongArray(GRID * GRID)
            val sb = LongArray(GRID * GRID)
            for (y in y0..y1) {
                // Maps rows proportionally onto cells 0..7: with bh = 20, row offset 19 gives 19 *
                // 8 / 20 = 7.
                val cy = (y - y0) * GRID / bh
                for (x in x0..x1) {
                    val cell = cy * GRID + (x - x0) * GRID / bw
                    count[cell]++
                    if (item(y * w + x)) {
                        hits[cell]++
                        val c = argb[y * w + x]
                        sr[cell] += c shr 16 and 0xff
                        sg[cell] += c shr 8 and 0xff
                        sb[cell] += c and 0xff
                    }
                }
            }
            // Coverage is the accepted share of the cell's pixels on 0..15, rounded half to even:
            // 5 of 6 gives 12.5, stored as 12. Colour averages accepted pixels only and drops each
            // channel's low 3 bits, the same 5-bit precision that ItemSigs.read unpacks.
            return ItemSig(
                bw, bh,
                IntArray(GRID * GRID) { c ->
                    if (count[c] == 0) 0 else roundHalfEven((hits[c] * 15.0 / count[c]))
                },
                IntArray(GRID * GRID) { c ->
                    if (hits[c] == 0) 0
                    else {
                        val r = (sr[c] / hits[c]).toInt().shr(3)
                        val g = (sg[c] / hits[c]).toInt().shr(3)
                        val b = (sb[c] / hits[c]).toInt().shr(3)
                        b shl 3 or (r shl 19) or (g shl 11)
                    }
                }
            )
        }

        /** Round half to even. */
        private fun roundHalfEven(d: Double): Int = Math.rint(d).toInt()
    }
}
