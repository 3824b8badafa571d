/*
 * Turns the top band of a frame into an XP number in three stages. lines() marks ink pixels that
 * have a much darker pixel diagonally below and to the right, flood-fills them into boxes and
 * merges boxes that sit side by side. readLine() cuts each box at empty columns and matches each
 * piece against glyph templates through match(). read() keeps the well-formed number with the
 * lowest worst-piece score. The ink tests red() and white() can be swapped in, and timerGlyphs
 * lets callers read text other than plain digits.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs
import kotlin.math.ceil

/** Reads an XP amount from the screen by matching white glyphs in the top band of the frame. */
object XpReader {
    /** The fraction of the frame height, from the top, that is searched for the XP amount. */
    const val BAND = 0.08

    private val digits = Glyphs.all.filter { it.char.isDigit() } + Glyphs.plainDigits

    /** A whole number, optionally with comma thousands separators, and nothing else. */
    private val written = Regex("^\\d{1,3}(,\\d{3})+$|^\\d{1,3}$")

    /** The digits plus the 'm' and 's' glyphs a timer is written with. */
    val timerGlyphs: List<Glyph> = digits + Glyphs.all.filter { it.char == 'm' || it.char == 's' }

    /** Red: the red channel is high and well ahead of green and blue. */
    fun red(f: Frame, i: Int): Boolean {
        val r = f.r(i); val g = f.g(i); val b = f.b(i)
        // For example, (200, 80, 90) passes, because red leads the larger of green and blue by
        // 110.
        return r > 150 && g < 100 && b < 110 && r - maxOf(g, b) > 90
    }

    /** White: bright, with all channels close together. */
    fun white(f: Frame, i: Int): Boolean {
        val r = f.r(i); val g = f.g(i); val b = f.b(i)
        // For example, (180, 170, 160) passes, with a minimum of 160 and a spread of 20.
        return minOf(r, g, b) > 135 && maxOf(r, g, b) - minOf(r, g, b) < 35
    }

    /** A bounding box of ink that can still grow, with the number of pixels in it. */
    private class Line(var x0: Int, var y0: Int, var x1: Int, var y1: Int, var n: Int)

    /** Reads every line in the band that is at least 10 pixels high and three times as wide
     *  as it is high, and returns the amount of the best-matching one that reads as a
     *  well-formed number with a score of at most 0.2, or null if there is none. */
    fun read(frame: Frame): Long? {
        var best: Pair<Long, Double>? = null
        /**
         * On a frame 1000 pixels high, the band covers rows 0 to 79.
         */
        for (line in lines(frame, 0, (frame.height * BAND).toInt())) {
            if (line.height < 10 || line.width < line.height * 3) continue
            val (text, score) = readLine(frame, line, digits) ?: continue
            // The regex rejects text such as "12,34" or a stray comma that readLine let through.
            if (score > 0.2 || !written.matches(text)) continue
            val value = text.replace(",", "").toLongOrNull() ?: continue
            // The strict less-than means that when two lines tie on score, the first one found is
            // kept.
            if (best == null || score < best.second) best = value to score
        }
        return best?.first
    }

    /** Finds text lines between `top` and `bottomRow`. An ink pixel counts when a pixel
     *  diagonally below and to the right of it (1 to 3 steps) is less than half as bright.
     *  Such pixels within 3 of each other are grouped, groups of at least 6 pixels are kept,
     *  and groups that follow each other closely at an overlapping height are merged. */
    fun lines(frame: Frame, top: Int, bottomRow: Int, ink: (Frame, Int) -> Boolean = ::white): List<Box> {
        val w = frame.width
        // Stopping 4 rows above the bottom and 4 columns before the right edge keeps the diagonal
        // probe at y + 3, x + 3 inside the frame.
        val bottom = bottomRow.coerceAtMost(frame.height - 4)
        val right = w - 4

        val inside = BooleanArray(w * (bottom + 1))
        for (y in top until bottom) for (x in 0 until right) {
            val i = y * w + x
            if (ink(frame, i)) {
                val value = frame.value(i)
                // For a pixel with value 200, at least one of the three diagonal pixels must be
                // below 100.
                val dropped = (1..3).any { d -> frame.value((y + d) * w + x + d) * 2 < value }
                if (dropped) inside[i] = true
            }
        }

        // seen is set when an index is pushed, so each index goes on the stack at most once, and a
        // stack the size of the mask cannot overflow.
        var seen = BooleanArray(inside.size)
        val stack = IntArray(inside.size)
        val lines = mutableListOf<Line>()
        for (start in inside.indices) {
            if (!inside[start] || seen[start]) continue
            var sp = 0; stack[sp++] = start; seen[start] = true
            var n = 0
            var x0 = start % w; var y0 = start / w; var x1 = x0; var y1 = y0
            while (sp > 0) {
                val i = stack[--sp]; n++
                val x = i % w; val y = i / w
                if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y
                // Searching a 7×7 neighbourhood joins ink pixels with gaps of up to two pixels
                // between them.
                for (dy in -3..3) for (dx in -3..3) {
                    val qx = x + dx; val qy = y + dy
                    if (qx !in 0 until right || qy !in 0 until bottom) continue
                    val j = qy * w + qx
                    if (inside[j] && !seen[j]) { seen[j] = true; stack[sp++] = j }
                }
            }
            // x1 + 1 and y1 + 1 turn the inclusive pixel bounds into exclusive box ends.
            if (n >= 6) lines.add(Line(x0, y0, x1 + 1, y1 + 1, n))
        }

        val merged = mutableListOf<Line>()
        // Sorting by left edge means a group can only join a merged line that starts at or before
        // it.
        for (group in lines.sortedBy { it.x0 }) {
            val into = merged.firstOrNull {
                val h = it.y1 - it.y0
                // With a merged height of 12, the next group must start less than 9.6 pixels past
                // the line's right edge, and its vertical overlap must be more than a fifth of the
                // smaller height.
                group.x0 >= it.x0 && group.x0 - it.x1 < h * 0.8 &&
                    minOf(it.y1, group.y1) - maxOf(it.y0, group.y0) > minOf(h, group.y1 - group.y0) * 0.2
            }
            if (into == null) merged.add(Line(group.x0, group.y0, group.x1, group.y1, group.n))
            else { into.x1 = maxOf(into.x1, group.x1); into.y0 = minOf(into.y0, group.y0); into.y1 = maxOf(into.y1, group.y1); into.n += group.n }
        }
        return merged.map { Box(it.x0, it.y0, it.x1, it.y1) }
    }

    /** Walks a line left to right, splitting it at empty columns and matching each piece
     *  against the glyphs. Returns the text and the worst match score, or null when the
     *  line is empty or holds a short piece that is not low enough to be a comma. */
    fun readLine(frame: Frame, box: Box, glyphs: List<Glyph>, ink: (Frame, Int) -> Boolean = ::white): Pair<String, Double>? {
        val bw = box.width; val bh = box.height
        // The mask is indexed in box coordinates, so pieces and match() work from (0, 0) at the
        // box corner.
        val mask = BooleanArray(bw * bh) { ink(frame, frame.at(box.x0 + it % bw, box.y0 + it / bw)) }

        val text = StringBuilder()
        var worst = 0.0
        var col = 0
        while (col < bw) {
            if ((0 until bh).none { mask[it * bw + col] }) { col++; continue }
            var end = col
            // A piece is a run of consecutive columns that each hold some ink, so glyphs that
            // touch are read as one piece.
            while (end < bw && (0 until bh).any { mask[it * bw + end] }) end++
            var y0 = bh; var y1 = -1
            for (y in 0 until bh) for (x in col until end) if (mask[y * bw + x]) {
                if (y < y0) y0 = y
                if (y > y1) y1 = y
            }
            val part = Box(col, y0, end, y1 + 1)
            if (part.height < bh * 0.5) {
                // A short piece low in the line is a comma; anywhere higher the line is unreadable.
                if (y0 > bh * 0.45) { text.append(','); col = end; continue }
                return null
            }
            var best = '?'
            var score = Double.MAX_VALUE
            for (g in glyphs) {
                val d = match(mask, bw, part, g)
                if (d < score) { score = d; best = g.char }
            }
            text.append(best)
            // The line's score is its worst piece, so a single poor glyph match can make read()
            // reject the whole line.
            worst = maxOf(worst, score)
            col = end
        }
        return if (text.isEmpty()) null else text.toString() to worst
    }

    /** Distance from `part`, resampled onto the glyph's own grid, to one glyph: the mean
     *  squared difference per cell, plus half the difference in aspect ratio. Lower is closer. */
    private fun match(mask: BooleanArray, mw: Int, part: Box, t: Glyph): Double {
        val pw = part.width.toDouble(); val ph = part.height.toDouble()
        var d = 0.0
        for (ty in 0 until t.height) for (tx in 0 until t.width) {
            val xa = (part.x0 + pw * tx / t.width).toInt()
            // Each glyph cell covers at least one mask pixel, even when the part is narrower than
            // the glyph: a part 3 wide on a glyph 5 wide gives cell 1 the columns 0 to 1.
            val xb = maxOf(xa + 1, ceil(part.x0 + pw * (tx + 1) / t.width).toInt())
            val ya = (part.y0 + ph * ty / t.height).toInt()
            val yb = maxOf(ya + 1, ceil(part.y0 + ph * (ty + 1) / t.height).toInt())
            var ink = 0; var total = 0
            for (y in ya until yb) for (x in xa until xb) { total++; if (mask[y * mw + x]) ink++ }
            val got = ink.toDouble() / total - if (t.lit(tx, ty)) 1.0 else 0.0
            d += got * got
        }
        // A lit cell that is fully inked adds 0, and one with no ink adds 1 before the mean is
        // taken.
        return d / (t.width * t.height) + abs(pw / ph - t.width.toDouble() / t.height) * 0.5
    }
}
