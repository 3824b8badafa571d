/*
 * Finds on-screen timers in a frame by scanning every text line drawn in white or red ink and
 * reading it as a countdown of up to two digits followed by an 's' or 'm' unit. For each countdown
 * it flood-fills the area beside the text to find a roughly square tile, and keeps the tile only
 * if both its top and left borders show a uniform, green-dominant band. Each accepted tile then
 * gets a 3x3 colour signature, plus the average non-panel colour of its inner area and a flag for
 * grey pixels at its sides. XpReader supplies line finding, digit glyphs and glyph matching, and
 * Frame supplies pixel indexing and channel values. Assigning debug traces each piece, fill and
 * edge decision.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object TimerReader {
    /** Optional diagnostic sink; null = silent. */
    var debug: ((String) -> Unit)? = null

    /** Bright, nearly colourless pixel. */
    private fun white(f: Frame, i: Int): Boolean {
        val r = f.r(i); val g = f.g(i); val b = f.b(i)
        return min(r, min(g, b)) > 150 && max(r, max(g, b)) - min(r, min(g, b)) < 40
    }

    /** Reads every visible timer: countdown text positioned near a tile panel. */
    fun read(frame: Frame, words: List<Word> = emptyList()): List<Timer> {
        val timers = mutableListOf<Timer>()
        // Each ink gets its own full-height pass, so white and red countdowns are found
        // separately.
        for (ink in listOf(XpReader::white, XpReader::red)) {
            val lines = XpReader.lines(frame, 0, frame.height, ink)
            for (line in lines) {
                if (line.height !in 10..40 || line.width > line.height * 4) continue
                val (count, unit) = readCountdown(frame, line, ink) ?: continue
                val raw = "$count$unit"
                // The label keeps the text as read, such as "3m", while seconds holds 180.
                val seconds = if (unit == 'm') count * 60 else count

                // Find the tile next to the countdown and require both its top and
                // left edges to pass [edge].
                val tile = tileAround(frame, line) ?: continue
                val top = edge(frame, tile, true)
                val left = edge(frame, tile, false)
                debug?.invoke("tile $tile edges ${top to left}")
                if (!top || !left) continue
                val (liquid, sparkles) = vial(frame, tile)
                timers += Timer(raw, seconds, tile, signature(frame, tile), liquid, sparkles)

            }
        }
        return timers
    }

    /**
     * Reads a countdown such as "45s" or "3m". Full-height pieces are digits, matched
     * against XpReader's digit timer glyphs; the first shorter piece starts the unit,
     * which is told by the strokes across its middle rows: three or more for 'm',
     * otherwise 's'.
     */
    private fun readCountdown(
        frame: Frame,
        line: Box,
        ink: (Frame, Int) -> Boolean,
    ): Pair<Int, Char>? {
        val w = line.width
        val h = line.height
        // Copies the line's ink mask row by row into inkMask, indexed y*w+x, so later column and
        // stroke tests never sample the frame again.
        val inkMask = BooleanArray(w * h) { ink(frame, frame.at(line.x0 + it % w, line.y0 + it / w)) }
        // A column counts as inked if any of its rows is, and each run of inked columns forms one
        // piece.
        fun col(x: Int) = (0 until h).any { inkMask[it * w + x] }

        val digits = StringBuilder()
        var start = -1
        var x = 0
        while (true) {
            // Reaching the right end without finding a short piece resets start to -1, so a
            // countdown with no unit letter is rejected further down.
            if (x >= w) { start = -1; break }
            if (!col(x)) { x++; continue }
            start = x
            while (x < w && col(x)) x++
            val end = x
            var minY = h; var maxY = -1
            for (xx in start until end) for (yy in 0 until h) if (inkMask[yy * w + xx]) {
                if (yy < minY) minY = yy
                if (yy > maxY) maxY = yy
            }
            debug?.invoke("piece $start..$end rows $minY..$maxY of $h")
            // With h=16, a piece spanning fewer than 12 rows ends the digit scan, and start stays
            // on that piece's first column for unit detection.
            if (maxY - minY + 1 < h * 0.75) break // a short piece is the unit letter
            // Split pieces wider than 1.1x their height into two halves.
            val pieceBox = Box(line.x0 + start, line.y0 + minY, line.x0 + end, line.y0 + maxY + 1)
            // Touching digits merge into one piece. A piece 20 wide and 14 high exceeds 15.4, so
            // it is split at its midpoint and each half is read as one digit.
            val halves = if (pieceBox.width > pieceBox.height * 1.1) listOf(
                Box(pieceBox.x0, pieceBox.y0, (pieceBox.x0 + pieceBox.x1) / 2, pieceBox.y1),
                Box((pieceBox.x0 + pieceBox.x1) / 2, pieceBox.y0, pieceBox.x1, pieceBox.y1),
            ) else listOf(pieceBox)
            for (half in halves) {
                val font = XpReader.timerGlyphs.filter { it.char.isDigit() }
                // If any half cannot be read at all, the whole countdown is rejected.
                val (text, score) = XpReader.readLine(frame, half, font, ink) ?: return null
                debug?.invoke("  piece $half reads '$text' %.3f".format(score))
                // A match score above 0.25 or empty text rejects the countdown, so every digit
                // must match closely.
                if (score > 0.25 || text.isEmpty()) return null
                digits.append(text)
            }
            // At most two digits before the unit
            if (digits.length > 2) return null
        }
        // Needs at least one digit and a unit start, which rules out both a bare letter and digits
        // that run to the line's end.
        if (digits.isEmpty() || start < 0) return null

        // Ink bounds of everything from the unit's start to the line's end
        var minY = h; var maxY = -1; var ex = start
        // ex ends on the rightmost inked column from the unit's start, which bounds the stroke
        // scan below.
        for (yy in 0 until h) for (xx in start until w) if (inkMask[yy * w + xx]) {
            if (yy < minY) minY = yy
            if (yy > maxY) maxY = yy
            if (xx > ex) ex = xx
        }
        if (maxY < 0) return null
        // Take the most strokes across the middle three scanlines.
        val mid = (minY + maxY) / 2
        var strokes = 0
        for (dy in -1..1) {
            val y = (mid + dy).coerceIn(0, h - 1)
            var inStroke = false
            var n = 0
            for (xx in start..ex) {
                val on = inkMask[y * w + xx]
                // Only off-to-on transitions are counted, so each separate run of ink on a row is
                // one stroke. Taking the highest count of the three rows tolerates a broken stroke
                // on one of them.
                if (on && !inStroke) n++
                inStroke = on
            }
            strokes = max(strokes, n)
        }
        debug?.invoke("unit from $start: $strokes strokes, digits $digits")
        val unit = when {
            strokes >= 3 -> 'm'
            strokes >= 1 -> 's'
            else -> return null
        }
        // For example, digits "45" with one stroke give (45, 's').
        return digits.toString().toInt() to unit
    }

    /**
     * From a countdown's line, flood-fill from seeds on the text's middle row and
     * higher, starting near the text's right end, and keep the largest fill whose
     * top and left edges pass [edge].
     */
    internal fun tileAround(frame: Frame, text: Box): Box? {
        val h = text.height
        var best: Box? = null
        // Seeds the middle row first, then rows 0.7 and 1.4 line heights above it, since the tile
        // may sit higher than the text.
        for (dy in listOf(0.0, -0.7, -1.4)) {
            // seed on the text's middle row, then higher up
            val seedY = ((text.y0 + text.y1) / 2 + dy * h).toInt().coerceIn(0, frame.height - 1)
            // Seeds start half a height left of the text's right end and step right by max(2, h/4)
            // up to two heights past it. With h=16 that is x1-8, x1-4 and so on, up to x1+28.
            var seedX = text.x1 - h / 2
            while (seedX < text.x1 + h * 2 && seedX < frame.width - 1) {
                // Seeds left of the frame are skipped, and the loop condition keeps seeds off the
                // last column.
                if (seedX >= 0) fill(frame, text, seedX, seedY)?.let { tile ->
                    debug?.invoke("  fill from $seedX,$seedY → $tile")
                    // Among fills that pass both edge checks, the largest area wins, and on equal
                    // areas the earlier fill stays.
                    if (edge(frame, tile, true) && edge(frame, tile, false) &&
                        (best == null || tile.width * tile.height > best.width * best.height)) {
                        best = tile
                    }
                }
                seedX += max(2, h / 4)
            }
        }
        return best
    }

    /** Flood-fill of the connected similar-colour region containing the seed. */
    private fun fill(frame: Frame, text: Box, seedX: Int, seedY: Int): Box? {
        val h = text.height
        val seed = frame.at(seedX, seedY)
        // The search window runs from six heights left of and above the text's bottom-right corner
        // to two heights right of and below it, clipped to the frame. It caps how far a fill can
        // spread.
        val area = Box(
            max(0, text.x1 - h * 6), max(0, text.y1 - h * 6),
            min(frame.width, text.x1 + h * 2), min(frame.height, text.y1 + h * 2),
        )
        val w = area.width
        val visited = BooleanArray(w * area.height)
        // The stack is as large as the window, and visited is set at push time, so each pixel is
        // pushed at most once and the stack cannot overflow.
        val stack = IntArray(w * area.height)
        var sp = 0
        fun push(px: Int, py: Int) {
            val i = (py - area.y0) * w + (px - area.x0)
            if (!visited[i]) { visited[i] = true; stack[sp++] = i }
        }
        push(seedX, seedY)
        var x0 = seedX; var y0 = seedY; var x1 = seedX; var y1 = seedY
        var count = 0
        // Iterative depth-first fill over 4-connected neighbours, tracking the bounding box and
        // the pixel count.
        while (sp > 0) {
            val i = stack[--sp]
            val px = area.x0 + i % w
            val py = area.y0 + i / w
            count++
            if (px < x0) x0 = px; if (px > x1) x1 = px
            if (py < y0) y0 = py; if (py > y1) y1 = py
            for ((dx, dy) in arrayOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                val nx = px + dx; val ny = py + dy
                if (nx < area.x0 || ny < area.y0 || nx >= area.x1 || ny >= area.y1) continue
                val ni = (ny - area.y0) * w + (nx - area.x0)
                // Grow into neighbours close in colour to the seed pixel.
                if (!visited[ni] && frame.distance(frame.at(nx, ny), seed) < 50) push(nx, ny)
            }
        }
        val tile = Box(x0, y0, x1 + 1, y1 + 1)
        // Both sides must be 2.5-5.5x the countdown's height.
        if (tile.width < h * 2.5 || tile.width > h * 5.5 ||
            tile.height < h * 2.5 || tile.height > h * 5.5) return null
        // Roughly square, and the fill must cover at least 6% of its box.
        if (abs(tile.width - tile.height) > tile.width * 0.12) return null
        // Only 6% coverage is required, so a thin ring such as a border outline can still qualify.
        if (count < tile.width * 0.06 * tile.height) return null
        return tile
    }

    /** True if some row (or column, for the left edge) in a band around the tile's
     *  top (or left) edge is nearly uniform in colour and clearly green-dominant. */
    private fun edge(frame: Frame, tile: Box, top: Boolean): Boolean {
        // The band reaches at least 4 pixels each side of the edge. A 60-wide tile gives an inset
        // of 5, so 11 rows or columns are tried.
        val inset = max(4, tile.width / 12)
        // scan a band around the edge
        val (edge, from, to) = if (top) Triple(tile.y0, tile.x0, tile.x1)
            else Triple(tile.x0, tile.y0, tile.y1)
        for (cross in (edge - inset)..(edge + inset)) {
            if (cross < 0 || cross >= (if (top) frame.height else frame.width)) continue
            var sr = 0L; var sg = 0L; var sb = 0L; var n = 0
            // An eighth of the tile width is skipped at each end to exclude corners, and width is
            // used for the left edge too, which relies on the tile being near square.
            for (along in from + tile.width / 8 until to - tile.width / 8) {
                val i = if (top) frame.at(along, cross) else frame.at(cross, along)
                sr += frame.r(i); sg += frame.g(i); sb += frame.b(i); n++
            }
            if (n == 0) continue
            // Integer averages, so each channel mean is truncated.
            sr /= n; sg /= n; sb /= n
            // count the row's pixels close to its average colour
            var similar = 0
            for (along in from + tile.width / 8 until to - tile.width / 8) {
                val i = if (top) frame.at(along, cross) else frame.at(cross, along)
                // Sum of absolute channel differences; a pixel under 45 counts as similar.
                val d = abs(frame.r(i) - sr) + abs(frame.g(i) - sg) + abs(frame.b(i) - sb)
                if (d < 45) similar++
            }
            // up to 10% may be unlike the average
            if (similar < n * 0.90) continue
            // the row must be green-dominant
            if (sg <= sr + 20 || sg <= sb + 20) continue
            return true
        }
        return false
    }

    /**
     * Reads the tile's inner area. The most common bucketed colour around its border
     * is taken as the panel; pixels that are dark, close to the panel or very bright
     * are skipped. Of the rest, grey pixels in the left or right third are counted,
     * and the others give the average colour (or 0 when under 3% of the area).
     * The second value tells whether grey pixels cover more than 4% of the area.
     */
    private fun vial(frame: Frame, tile: Box): Pair<Int, Boolean> {
        // For a 63-wide tile the inset is 9 on every side.
        val inset = tile.width / 7
        val vial = Box(tile.x0 + inset, tile.y0 + inset, tile.x1 - inset, tile.y1 - inset)
        val border = HashMap<Int, Int>()
        for (x in vial.x0 until vial.x1) {
            // Top and bottom rows plus left and right columns of the inner area are bucketed, so
            // corner pixels are counted twice.
            border.merge(vialBucket(frame, frame.at(x, vial.y0)), 1) { a, b -> a + b }
            border.merge(vialBucket(frame, frame.at(x, vial.y1 - 1)), 1) { a, b -> a + b }
        }
        for (y in vial.y0 until vial.y1) {
            border.merge(vialBucket(frame, frame.at(vial.x0, y)), 1) { a, b -> a + b }
            border.merge(vialBucket(frame, frame.at(vial.x1 - 1, y)), 1) { a, b -> a + b }
        }
        // If the border is empty, the panel falls back to bucket 0.
        val panel = border.maxByOrNull { it.value }?.key ?: 0
        // bucket centre of the panel colour
        val pr = ((panel shr 8) and 15) * 16 + 8
        val pg = ((panel shr 4) and 15) * 16 + 8
        val pb = (panel and 15) * 16 + 8

        var fr = 0L; var fg = 0L; var fb = 0L; var fn = 0
        var grey = 0; var total = 0
        for (y in vial.y0 until vial.y1) for (x in vial.x0 until vial.x1) {
            val i = frame.at(x, y)
            val r = frame.r(i); val g = frame.g(i); val b = frame.b(i)
            total++
            if (max(r, max(g, b)) < 40) continue // too dark
            if (abs(r - pr) + abs(g - pg) + abs(b - pb) < 60) continue // panel-coloured
            if (min(r, min(g, b)) > 200) continue // too bright
            // Grey means a channel spread under 28 with a maximum of 60 to 200. Grey pixels never
            // enter the average colour, and only those in the outer thirds count toward the sparkle
            // flag.
            if (max(r, max(g, b)) - min(r, min(g, b)) < 28 && max(r, max(g, b)) in 60..200) {
                if (x < vial.x0 + vial.width / 3 || x >= vial.x0 + vial.width * 2 / 3) grey++
                continue
            }
            fr += r; fg += g; fb += b; fn++
        }
        // Opaque ARGB average of the remaining pixels, or 0 when they are fewer than 3% of all
        // inner pixels.
        val vialColor = if (fn < total * 0.03) 0 else 255 shl 24 or
            (((fr / fn).toInt()) shl 16) or
            (((fg / fn).toInt()) shl 8) or
            ((fb / fn).toInt())
        // Sparkles are reported when outer-third grey pixels exceed 4% of the whole inner area.
        return vialColor to (grey > total * 0.04)
    }

    /** 4 bits per channel, so antialias and bevel shading fold together. */
    private fun vialBucket(frame: Frame, pixel: Int): Int =
        ((frame.r(pixel) / 16) shl 8) or ((frame.g(pixel) / 16) shl 4) or (frame.b(pixel) / 16)

    /** Samples a 3x3 grid of average colours across the tile's inner area. */
    fun signature(frame: Frame, tile: Box): IntArray {
        // The inset comes from the width alone and is applied on all four sides.
        val inset = tile.width / 8
        val inner = Box(tile.x0 + inset, tile.y0 + inset, tile.x1 - inset, tile.y1 - inset)
        return IntArray(9) { cell ->
            val cx = cell % 3
            val cy = cell / 3
            // Integer thirds tile the inner area with no gaps. A width of 40 gives columns 0-13,
            // 13-26 and 26-40.
            val x0 = inner.x0 + inner.width * cx / 3
            val x1 = inner.x0 + inner.width * (cx + 1) / 3
            val y0 = inner.y0 + inner.height * cy / 3
            val y1 = inner.y0 + inner.height * (cy + 1) / 3
            var sr = 0L; var sg = 0L; var sb = 0L; var n = 0
            for (y in y0 until y1) for (x in x0 until x1) {
                val i = frame.at(x, y)
                sr += frame.r(i); sg += frame.g(i); sb += frame.b(i); n++
            }
            // An empty cell gives 0; otherwise the cell is the opaque ARGB average of its pixels.
            if (n == 0) 0 else 0xFF000000.toInt() or
                    ((sr / n).toInt() shl 16) or ((sg / n).toInt() shl 8) or (sb / n).toInt()
        }
    }
}
