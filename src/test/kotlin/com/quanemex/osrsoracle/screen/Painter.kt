package com.quanemex.osrsoracle.screen

/** Draws game-screen pictures for the readers: filled boxes and text in the game's fonts. */
const val PAPER = 0xFFCEBE98.toInt()
const val BLACK = 0xFF000000.toInt()
const val BLUE = 0xFF0000FF.toInt()
const val RED = 0xFFFF0000.toInt()
const val CYAN = 0xFF00FFFF.toInt()
const val BROWN = 0xFF7F3F00.toInt()
const val STONE = 0xFF504C46.toInt()
const val INVENTORY_STONE = 0xFF655C4C.toInt()

class Painter(val width: Int, val height: Int, background: Int = 0xFF3E3529.toInt()) {
    val pixels = IntArray(width * height) { background }

    fun box(x0: Int, y0: Int, x1: Int, y1: Int, colour: Int) {
        for (y in maxOf(0, y0) until minOf(height, y1)) for (x in maxOf(0, x0) until minOf(width, x1))
            pixels[y * width + x] = colour
    }

    private fun dot(x: Int, y: Int, s: Int, colour: Int) = box(x, y, x + s, y + s, colour)

    /** Text in [font] at [scale] screen pixels a font pixel, its top left at (x, y), with a black
     *  drop shadow; glyphs stand on one baseline, a ',' hangs below it. The box of the ink. */
    fun text(s: String, x: Int, y: Int, colour: Int, scale: Int = 2, font: List<Glyph> = Glyphs.all): Box {
        val tall = 8
        var at = x
        for (shadow in listOf(true, false)) {
            at = x
            for (c in s) {
                if (c == ' ') { at += 3 * scale; continue }
                if (c == ',') {
                    val d = if (shadow) scale else 0
                    box(at + d, y + (tall - 2) * scale + d, at + scale + d, y + (tall + 1) * scale + d,
                        if (shadow) 0xFF000000.toInt() else colour)
                    at += 2 * scale; continue
                }
                val g = font.first { it.char == c }
                val top = y + (tall - g.height) * scale
                for (gy in 0 until g.height) for (gx in 0 until g.width) if (g.lit(gx, gy)) {
                    if (shadow) dot(at + gx * scale + scale, top + gy * scale + scale, scale, 0xFF000000.toInt())
                    else dot(at + gx * scale, top + gy * scale, scale, colour)
                }
                at += (g.width + 1) * scale
            }
        }
        return Box(x, y, at - scale, y + tall * scale)
    }

    /** A chat line in the chat font, one game pixel a font pixel at [k] screen pixels, in the
     *  chat box's [line] (0 the top); each part of the line in its own colour. */
    fun chat(line: Int, parts: List<Pair<String, Int>>, k: Int = 1) {
        var x = ChatReader.LEFT
        val top = ChatReader.TOP + line * ChatReader.PITCH
        for ((s, colour) in parts) for (c in s) {
            if (c == ' ') { x += 3; continue }
            val g = ChatReader.font.first { it.char == c }
            for ((i, col) in g.cols.withIndex()) for (r in 0 until ChatReader.ROWS) if (col shr r and 1 == 1)
                box((x + i) * k, (top + r) * k, (x + i + 1) * k, (top + r + 1) * k, colour)
            x += g.width + 1
        }
    }

    /** The chat box in parchment, with [lines] at its bottom, the newest last. */
    fun chatBox(lines: List<List<Pair<String, Int>>>, k: Int = 1) {
        box(ChatReader.LEFT * k, (ChatReader.TOP - 2) * k, ChatReader.RIGHT * k,
            (ChatReader.TOP + ChatReader.LINES * ChatReader.PITCH) * k, PAPER)
        lines.takeLast(ChatReader.LINES).let { shown ->
            shown.forEachIndexed { i, parts -> chat(ChatReader.LINES - shown.size + i, parts, k) }
        }
    }

    /** A box in units of [k] screen pixels from (ox, oy). */
    fun unit(ox: Double, oy: Double, k: Double, u0: Int, v0: Int, u1: Int, v1: Int, colour: Int) =
        box((ox + u0 * k).toInt(), (oy + v0 * k).toInt(), (ox + u1 * k).toInt(), (oy + v1 * k).toInt(), colour)

    /** A 32 by 32 sprite's opaque pixels at (u, v) units of [k] from (ox, oy). */
    fun sprite(ox: Double, oy: Double, k: Double, u: Int, v: Int, argb: IntArray) {
        for (i in argb.indices) if (argb[i] ushr 24 >= 128)
            unit(ox, oy, k, u + i % 32, v + i / 32, u + i % 32 + 1, v + i / 32 + 1, argb[i])
    }

    /** The equipment panel with its head tile at (hx, hy) at scale [k], [worn] by slot index. */
    fun equipment(hx: Double, hy: Double, k: Double, worn: Map<Int, IntArray>) {
        unit(hx, hy, k, -84, -11, 120, 264, 0xFF3E3529.toInt())
        for ((i, o) in EquipLayout.offsets.withIndex()) {
            val x = hx + o.first * k
            val y = hy + o.second * k
            unit(x, y, k, 0, 0, 36, 36, STONE)
            for ((at, colour) in listOf(0 to EquipLayout.dark, 35 to EquipLayout.dark, 1 to EquipLayout.light, 34 to EquipLayout.light)) {
                unit(x, y, k, 4, at, 32, at + 1, colour or 0xFF000000.toInt())
                unit(x, y, k, at, 4, at + 1, 32, colour or 0xFF000000.toInt())
            }
            worn[i]?.let { sprite(x, y, k, 2, 2, it) }
        }
    }

    /** The inventory at scale [k], its lit tab's corner at game pixel (tabX, tabY); [items] by slot
     *  with a stack count or null. */
    fun inventory(tabX: Int, tabY: Int, k: Double, items: Map<Int, Pair<IntArray, String?>>) {
        unit(0.0, 0.0, k, tabX - 192, tabY + 10, tabX - 22, tabY + 280, INVENTORY_STONE)
        unit(0.0, 0.0, k, tabX, tabY, tabX + 38, tabY + 37, 0xFF781E14.toInt())
        unit(0.0, 0.0, k, tabX, tabY + 39, tabX + 38, tabY + 76, INVENTORY_STONE)
        unit(0.0, 0.0, k, tabX + 48, tabY, tabX + 86, tabY + 37, INVENTORY_STONE)
        val found = InventoryFound(tabX, tabY, Grid(k, 0.0, 0.0))
        for ((i, item) in items) {
            val (sx, sy) = found.slot(i)
            sprite(0.0, 0.0, k, sx + 2, sy, item.first)
            var at = sx
            item.second?.forEach { c ->
                val g = Glyphs.all.first { it.char == c }
                for (y in 0 until g.height) for (x in 0 until g.width) if (g.lit(x, y))
                    unit(0.0, 0.0, k, at + x, sy + y, at + x + 1, sy + y + 1, 0xFFFFFF00.toInt())
                at += g.width + 1
            }
        }
    }

    fun frame() = Frame(width, height, pixels.copyOf())
}
