/*
 * Finds on-screen text and reads it. The constructor builds a per-pixel mask of bright or
 * saturated pixels once. words() then drives the rest: blobs() flood-fills that mask into
 * colour-consistent blobs, and groups() merges blobs into horizontal lines. shadow() keeps only
 * lines that have a drop shadow, and read() turns each kept line into a Word. read() does this by
 * estimating the ink colour, rebuilding a tighter mask, cutting it into glyphs at empty columns
 * and scoring each glyph against every template in classify().
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

// Locates runs of game text, groups them into words and reads each word back
// by matching its ink mask against the glyph templates.
internal class TextFinder(private val frame: Frame) {
    private val w = frame.width
    private val h = frame.height
    /**
     * Row-major flags, one per frame pixel, filled only in init and shared read-only by every
     * pass.
     */
    private val text = BooleanArray(w * h)

    init {
        for (i in frame.pixels.indices) {
            val p = frame.pixels[i]
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            val mx = maxOf(r, maxOf(g, b)); val mn = minOf(r, minOf(g, b))
            // A pixel is text if max is at least 170 and it is either near-white (min above 200)
            // or saturated (spread above 55% of max). For example, (250,200,40) has spread 210,
            // and 21000 > 13750, so it counts; grey (180,180,180) does not.
            text[i] = mx >= 170 && (mn > 200 || (mx - mn) * 100 > mx * 55)
        }
    }

    /**
     * The default area leaves a 4-pixel margin at the right and bottom, and words come back in
     * group order.
     */
    fun words(area: Box = Box(0, 0, w - 4, h - 4)): List<Word> {
        val lines = groups(blobs(area))
        val out = mutableListOf<Word>()
        for (l in lines) {
            val box = Box(l.x0, l.y0, l.x1, l.y1)
            val shadow = shadow(box)
            // Only text with a drop shadow is read.
            if (shadow < .25) continue
            val word = read(box, shadow) ?: continue
            out.add(word)
        }
        return out
    }

    // The fraction of lit pixels that have a much darker pixel diagonally below them.
    private fun shadow(b: Box): Double {
        var lit = 0
        var dark = 0
        // Stopping 3 short of the frame edge keeps the diagonal probes at +1..+3 inside the pixel
        // array.
        for (y in b.y0 until minOf(b.y1, h - 3)) for (x in b.x0 until minOf(b.x1, w - 3)) {
            if (!text[y * w + x]) continue
            lit++
            val v = frame.value(y * w + x)
            // For example, a lit value of 200 counts as shadowed if any of the three diagonal
            // neighbours is below 100.
            if ((1..3).any { frame.value((y + it) * w + x + it) * 2 < v }) dark++
        }
        return if (lit == 0) 0.0 else dark.toDouble() / lit
    }

    // ---- internals ----

    private class Blob(var x0: Int, var y0: Int, var x1: Int, var y1: Int, val n: Int, val r: Int, val g: Int, val b: Int)
    private class Group(var x0: Int, var y0: Int, var x1: Int, var y1: Int, val r: Int, val g: Int, val b: Int)

    /**
     * Depth-first fill over a 5x5 neighbourhood, so one-pixel gaps inside a glyph still join. A
     * neighbour joins only if frame.distance from the current pixel is below 70. When the fixed
     * stack is full, neighbours are neither pushed nor marked seen, so they can seed a later blob.
     */
    private fun blobs(area: Box): List<Blob> {
        val seen = BooleanArray(w * h)
        val stack = IntArray(w * h / 4 + 16)
        val out = mutableListOf<Blob>()
        for (y0 in area.y0 until area.y1) for (x0 in area.x0 until area.x1) {
            val seed = y0 * w + x0
            if (!text[seed] || seen[seed]) continue
            var sp = 0; stack[sp++] = seed; seen[seed] = true
            var n = 0; var sr = 0L; var sg = 0L; var sb = 0L
            var mnX = x0; var mxX = x0; var mnY = y0; var mxY = y0
            while (sp > 0) {
                val i = stack[--sp]
                val x = i % w; val y = i / w
                n++; sr += frame.r(i); sg += frame.g(i); sb += frame.b(i)
                if (x < mnX) mnX = x; if (x > mxX) mxX = x
                if (y < mnY) mnY = y; if (y > mxY) mxY = y
                for (dy in -2..2) for (dx in -2..2) {
                    val nx = x + dx; val ny = y + dy
                    if (nx < area.x0 || ny < area.y0 || nx >= area.x1 || ny >= area.y1) continue
                    val ni = ny * w + nx
                    if (!text[ni] || seen[ni]) continue
                    if (frame.distance(i, ni) >= 70) continue
                    if (sp < stack.size) { seen[ni] = true; stack[sp++] = ni }
                }
            }
            // Bounds are end-exclusive, and the colour is the mean of all member pixels.
            out.add(Blob(mnX, mnY, mxX + 1, mxY + 1, n, (sr / n).toInt(), (sg / n).toInt(), (sb / n).toInt()))
        }
        return out
    }

    private fun groups(blobs: List<Blob>): List<Group> {
        val lines = mutableListOf<Group>()
        blobs
            .filter { val ht = it.y1 - it.y0; ht in 8..48 && it.n >= 10 }
            .sortedBy { it.x0 }
            .forEach { b ->
                val bh = b.y1 - b.y0
                // The first line that passes all three tests wins. For bh=12 and lh=10, the
                // overlap must exceed 5, 12 < 14 passes, and the gap may be -2 up to 9 (0.8*12
                // rounds to 10, exclusive).
                val target = lines.firstOrNull { l ->
                    val lh = l.y1 - l.y0
                    val sumColor = abs(l.r - b.r) + abs(l.g - b.g) + abs(l.b - b.b)
                    val overlap = minOf(l.y1, b.y1) - maxOf(l.y0, b.y0)
                    val roughColor = sumColor < 110
                    val sameBand = overlap > minOf(bh, lh) * .5 && maxOf(bh, lh) < 1.4 * minOf(bh, lh)
                    val nearRight = (b.x0 - l.x1) in -2..<(maxOf(bh, lh) * .8).roundToInt()
                    roughColor && sameBand && nearRight
                }
                if (target != null) {
                    // The group keeps the colour of its first blob; merged blobs never update it.
                    target.x1 = maxOf(target.x1, b.x1); target.y0 = minOf(target.y0, b.y0); target.y1 = maxOf(target.y1, b.y1)
                } else {
                    lines.add(Group(b.x0, b.y0, b.x1, b.y1, b.r, b.g, b.b))
                }
            }
        return lines
    }

    private fun read(box: Box, shadow: Double): Word? {
        val ink = mutableListOf<Int>()
        for (y in box.y0 until box.y1) for (x in box.x0 until box.x1) {
            val i = y * w + x
            if (text[i]) ink.add(i)
        }
        if (ink.isEmpty()) return null
        // Estimate the ink colour from the brightest third of the lit pixels.
        val last = maxOf(1, ink.size / 3)
        ink.sortByDescending { frame.r(it) + frame.g(it) + frame.b(it) }
        val top = ink.subList(0, last)
        fun median(f: (Int) -> Int) = top.map(f).sorted()[top.size / 2]
        val cr = median(frame::r); val cg = median(frame::g); val cb = median(frame::b)
        val peak = maxOf(cr, maxOf(cg, cb))
        // Ink mask: pixels close to the ink colour and bright enough.
        val bw = box.width; val bh = box.height
        // Keeps pixels within a summed RGB distance of 150 of the ink colour whose value is above
        // 60% of peak. With peak 240, value must exceed 144.
        val inkMask = BooleanArray(bw * bh) { k ->
            val i = (box.y0 + k / bw) * w + box.x0 + k % bw
            (abs(frame.r(i) - cr) + abs(frame.g(i) - cg) + abs(frame.b(i) - cb)) < 150 &&
                frame.value(i) * 10 > peak * 6
        }
        fun anyInk(col: Int) = (0 until bh).any { inkMask[it * bw + col] }
        val sb = StringBuilder(); var worst = 0.0; var x = 0
        // Each run of inked columns becomes one glyph, so touching characters are classified as a
        // single glyph.
        while (x < bw) {
            if (!anyInk(x)) { x++; continue }
            var e = x; while (e < bw && anyInk(e)) e++
            var gy0 = bh; var gy1 = -1
            for (yy in 0 until bh) for (xx in x until e) if (inkMask[yy * bw + xx]) {
                if (yy < gy0) gy0 = yy; if (yy > gy1) gy1 = yy
            }
            val glyph = Box(x, gy0, e, gy1 + 1)
            // A glyph much shorter than the word means a bad cut; give up on the word.
            if (glyph.height < bh * .6) return null
            val (ch, score) = classify(inkMask, bw, glyph)
            // The word's score is its worst glyph score, with lower being better.
            sb.append(ch); worst = maxOf(worst, score); x = e
        }
        if (sb.isEmpty()) return null
        // Packs the ink colour as opaque ARGB.
        return Word(sb.toString(), worst, box, (0xFF shl 24) or (cr shl 16) or (cg shl 8) or cb, shadow)
    }

    /**
     * Resamples the glyph box onto each template's grid and sums the squared differences between
     * cell ink fraction and template bit. It averages that sum and adds half the aspect-ratio
     * mismatch, and the lowest total wins. The result is '?' with MAX_VALUE only when Glyphs.all
     * is empty.
     */
    private fun classify(ink: BooleanArray, w: Int, b: Box): Pair<Char, Double> {
        val bw = b.width; val bh = b.height
        var bestC = '?'; var bestD = Double.MAX_VALUE
        for (g in Glyphs.all) {
            var err = 0.0
            for (ty in 0 until g.height) for (tx in 0 until g.width) {
                val cx0 = b.x0 + tx * bw.toDouble() / g.width; val cx1 = b.x0 + (tx + 1) * bw.toDouble() / g.width
                val cy0 = b.y0 + ty * bh.toDouble() / g.height; val cy1 = b.y0 + (ty + 1) * bh.toDouble() / g.height
                var on = 0; var tot = 0
                // Every cell samples at least one pixel, even when the glyph is narrower or
                // shorter than the template.
                for (y in cy0.toInt() until maxOf(cy0.toInt() + 1, ceil(cy1).toInt())) for (x in cx0.toInt() until maxOf(cx0.toInt() + 1, ceil(cx1).toInt())) {
                    tot++; if (ink[y * w + x]) on++
                }
                val want = if (g.lit(tx, ty)) 1.0 else 0.0
                val d = on.toDouble() / tot - want
                err += d * d
            }
            // For example, a 6x10 glyph against a 5x7 template adds |0.6 - 0.714| * 0.5 ≈ 0.057.
            val d = err / (g.width * g.height) + abs(bw.toDouble() / bh - g.width.toDouble() / g.height) * .5
            if (d < bestD) { bestD = d; bestC = g.char }
        }
        return bestC to bestD
    }
}
