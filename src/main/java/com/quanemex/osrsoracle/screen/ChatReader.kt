/*
 * Reads the chat box of the fixed-mode client: eight lines at its lower left, 14 game pixels
 * apart, one game pixel a cell. Each line is cut into glyphs at empty columns and each glyph is
 * matched against the chat font; wider gaps are spaces. Runs of one colour become spans, a leading
 * [hh:mm] gives the minute of day, and ChatParse splits channel, sender and body. Lines come
 * oldest first.
 */
package com.quanemex.osrsoracle.screen

object ChatReader {
    /** The chat lines' left and right edges, the first line's top row, and the line pitch, in game pixels. */
    const val LEFT = 9
    const val RIGHT = 505
    const val TOP = 346
    const val LINES = 8
    const val PITCH = 14
    /** Rows of one line, and the row glyphs stand on. */
    const val ROWS = 12
    private const val BASE = 8
    /** A gap of this many empty columns or more is a space. */
    private const val SPACE = 3

    /** The grid lines were last read on; restored and saved by Capture. */
    @Volatile var grid: Grid? = null
    /** How long the last read took. */
    @Volatile var stages = ""

    /** The chat font: Glyphs.all as columns standing on the base row, and chat's punctuation. */
    val font: List<Glyph1x> = Glyphs.all.map {
        columns(it, BASE + when (it.char) { 'g', 'j', 'q', 'y', 'f' -> 3; 'p' -> 2; else -> 0 })
    } + listOf(
        Glyph('[', "##/#./#./#./#./#./#./#./#./##") to BASE + 1,
        Glyph(']', "##/.#/.#/.#/.#/.#/.#/.#/.#/##") to BASE + 1,
        Glyph(':', "#/././#") to BASE,
        Glyph(';', "#/././#/#") to BASE + 1,
        Glyph('.', "#") to BASE,
        Glyph(',', "#/#") to BASE + 1,
        Glyph('\'', "#/#") to 1,
        Glyph('(', ".#/#./#./#./#./#./#./#./.#") to BASE + 1,
        Glyph(')', "#./.#/.#/.#/.#/.#/.#/.#/#.") to BASE + 1,
        Glyph('-', "###") to BASE - 3,
        Glyph('!', "#/#/#/#/#/./#") to BASE,
        Glyph('?', ".##./#..#/...#/..#./.#../..../.#..") to BASE,
        Glyph('+', ".#./###/.#.") to BASE - 2,
    ).map { (g, bottom) -> columns(g, bottom) }

    private fun columns(g: Glyph, bottom: Int) = Glyph1x(g.char, IntArray(g.width) { x ->
        (0 until g.height).fold(0) { m, y -> if (g.lit(x, y)) m or (1 shl (bottom - g.height + 1 + y)) else m }
    })

    /** Chat colours by name. */
    private val colours = listOf(
        "black" to 0x000000, "white" to 0xFFFFFF, "blue" to 0x0000FF, "red" to 0xFF0000,
        "purple" to 0x7F007F, "brown" to 0x7F3F00, "green" to 0x007F00, "cyan" to 0x00FFFF,
    )

    private val timestamp = Regex("""^\[(\d{1,2}):(\d{2})] """)

    /** The grid a frame of [width] implies: the fixed-mode client's 765 game pixels across it. */
    fun gridFor(width: Int): Grid? = if (width > 0) Grid(width / 765.0, 0.0, 0.0) else null

    fun read(frame: Frame): List<ChatLine> {
        val t0 = System.nanoTime()
        val g = grid ?: gridFor(frame.width) ?: return emptyList()
        val px = GamePixels(frame, g)
        if (px.width < RIGHT || px.height < TOP + LINES * PITCH) return emptyList()
        val paper = paper(px)
        val lines = (0 until LINES).mapNotNull { line(px, paper, TOP + it * PITCH) }
        // Once lines were read, the grid they were read on is kept.
        if (lines.isNotEmpty() && grid == null) grid = g
        stages = "${(System.nanoTime() - t0) / 1_000_000} ms ${lines.size} lines"
        return lines
    }

    /** The chat box's background: its most common colour. */
    private fun paper(px: GamePixels): Int {
        val seen = HashMap<Int, Int>()
        for (y in TOP until TOP + LINES * PITCH step 2) for (x in LEFT until RIGHT step 3)
            seen.merge(px.at(x, y) and 0xFFFFFF, 1, Int::plus)
        return seen.maxBy { it.value }.key
    }

    private fun line(px: GamePixels, paper: Int, top: Int): ChatLine? {
        val n = RIGHT - LEFT
        val masks = IntArray(n)
        val inks = IntArray(n)
        for (x in 0 until n) for (r in 0 until ROWS) {
            val c = px.at(LEFT + x, top + r) and 0xFFFFFF
            if (diff(c, paper) > 90) { masks[x] = masks[x] or (1 shl r); inks[x] = c }
        }
        val text = StringBuilder()
        val spans = ArrayList<ChatSpan>()
        var bad = 0; var lit = 0
        var x = 0; var end = -1
        fun add(s: String, name: String, rgb: Int) {
            val last = spans.lastOrNull()
            if (last != null && (last.colour == name || s == " ")) spans[spans.size - 1] = last.copy(text = last.text + s)
            else spans.add(ChatSpan(s, name, rgb))
            text.append(s)
        }
        while (x < n) {
            if (masks[x] == 0) { x++; continue }
            var e = x
            while (e < n && masks[e] != 0) e++
            if (end >= 0 && x - end >= SPACE) add(" ", "", 0)
            val piece = masks.copyOfRange(x, e)
            val (ch, miss) = match(piece, text.lastOrNull())
            val rgb = inks[x]
            add(ch.toString(), name(rgb), rgb)
            bad += miss; lit += piece.sumOf { Integer.bitCount(it) }
            end = e; x = e
        }
        if (text.isEmpty()) return null
        val all = text.toString()
        val stamp = timestamp.find(all)
        val minute = stamp?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }?.takeIf { it < 1440 }
        val cut = if (minute != null) stamp.range.last + 1 else 0
        val rest = all.substring(cut)
        val restSpans = drop(spans, cut)
        val (channel, sender, body) = ChatParse.split(rest, restSpans)
        val bodyAt = rest.length - body.length
        var pos = 0
        val colour = restSpans.firstOrNull { pos += it.text.length; pos > bodyAt }?.colour ?: restSpans.lastOrNull()?.colour ?: "black"
        val g = px.grid
        return ChatLine(
            all, if (lit == 0) 1.0 else bad.toDouble() / lit, minute, sender, channel, body, colour, spans,
            Box(g.x(LEFT, 0.0), g.y(top, 0.0), g.x(LEFT + end, 0.0), g.y(top + ROWS, 0.0)),
        )
    }

    /** The spans less their first [n] characters. */
    private fun drop(spans: List<ChatSpan>, n: Int): List<ChatSpan> {
        var left = n
        return spans.mapNotNull { s ->
            val cut = minOf(left, s.text.length)
            left -= cut
            if (cut == s.text.length) null else s.copy(text = s.text.substring(cut))
        }
    }

    /** The glyph closest to [piece], and how many cells it missed. On a tie a digit follows a
     *  digit, a bracket, a colon or a comma, and a lowercase letter follows a letter. */
    private fun match(piece: IntArray, before: Char?): Pair<Char, Int> {
        var best = Int.MAX_VALUE
        val tied = ArrayList<Char>()
        for (g in font) {
            var miss = 0
            for (i in 0 until maxOf(piece.size, g.width))
                miss += Integer.bitCount(piece.getOrElse(i) { 0 } xor g.cols.getOrElse(i) { 0 })
            if (miss < best) { best = miss; tied.clear() }
            if (miss == best) tied.add(g.char)
        }
        val digit = before != null && (before.isDigit() || before in "[:,")
        val lower = before != null && before.isLetter()
        val ch = tied.firstOrNull { if (digit) it.isDigit() else !it.isDigit() && (!lower || !it.isUpperCase()) } ?: tied.first()
        return ch to best
    }

    private fun name(rgb: Int): String = colours.minBy { diff(it.second, rgb) }.first
}
