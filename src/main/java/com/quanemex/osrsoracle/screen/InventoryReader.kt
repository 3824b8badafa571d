/*
 * Reads the 28 slots of a found inventory, in game pixels. A slot with few non-stone pixels is
 * empty. Otherwise the slot's signature shortlists the nearest pictures of the table; each
 * candidate's icon is laid over the slot at the offset where its inner pixels match best, and the
 * best and the runner-up decide whether the read is sure. The stack count drawn at the slot's top
 * left in yellow (with K or M) gives the quantity.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs

/** Summed channel distance of two ARGB colours. */
fun diff(a: Int, b: Int): Int =
    abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) + abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) +
        abs((a and 0xFF) - (b and 0xFF))

object InventoryReader {
    /** The colour step that still counts as smooth inside an icon. */
    var smooth = 40
    /** Fewer item pixels than this and the slot is empty. */
    var emptyBelow = 12
    /** How many of the nearest pictures are laid over the slot. */
    var shortlist = 4
    /** A best mean colour distance at most this, and a runner-up at least [sureMargin] worse, is sure. */
    var sureScore = 30.0
    var sureMargin = 15.0

    private val countGlyphs = Glyphs.all.filter { it.char.isDigit() || it.char == 'K' || it.char == 'M' }

    private fun yellow(p: Int) = (p shr 16 and 0xFF) > 200 && (p shr 8 and 0xFF) > 200 && (p and 0xFF) < 80

    fun read(frame: Frame, found: InventoryFound, sigs: InvSigs, icons: IconSource): List<InvSlotRead> {
        val g = GamePixels(frame, found.grid)
        val w = InventoryLayout.BOX_W
        val h = InventoryLayout.BOX_H
        return List(InventoryLayout.ACROSS * InventoryLayout.DOWN) { i ->
            val (sx, sy) = found.slot(i)
            val px = IntArray(w * h) { g.at(sx + it % w, sy + it / w) }
            val item = { v: Int ->
                val p = px[v]
                !InventoryLayout.stone(p shr 16 and 0xFF, p shr 8 and 0xFF, p and 0xFF) && !yellow(p)
            }
            val sig = if ((0 until w * h).count(item) < emptyBelow) null else ItemSig.of(w, h, px, item)
            if (sig == null) return@List InvSlotRead(i, true, null, 0.0, null, true, null)
            val placed = sigs.byPicture.sortedBy { sigs.sprites[it.sprite].distance(sig) }.take(shortlist)
                .mapNotNull { candidate -> runCatching { icons.icon(candidate.icon) }.getOrNull()?.let { place(candidate, it, px, w, h) } }
                .sortedBy { it.score }
            val best = placed.firstOrNull()
            val runner = placed.getOrNull(1)
            val sure = best != null && best.score <= sureScore && (runner == null || runner.score - best.score >= sureMargin)
            InvSlotRead(i, false, best?.item, best?.score ?: Double.MAX_VALUE, runner?.item, sure, count(frame, found.grid, px, sx, sy))
        }
    }

    /** The icon at the offset in the slot where its inner pixels differ least, scored by their mean distance. */
    private fun place(item: InvItem, icon: Icon, px: IntArray, w: Int, h: Int): Placed? {
        val inner = icon.inner.indices.filter { icon.inner[it] }.ifEmpty { return null }
        var best: Placed? = null
        for (dy in 0..h - icon.h) for (dx in 0..w - icon.w) {
            val score = inner.sumOf { diff(icon.argb[it], px[(dy + it / icon.w) * w + dx + it % icon.w]) }.toDouble() / inner.size
            if (best == null || score < best.score) best = Placed(item, icon, score, dx, dy)
        }
        return best
    }

    /** The stack count drawn at the slot's top left, or null when none is there. */
    private fun count(frame: Frame, grid: Grid, px: IntArray, sx: Int, sy: Int): Long? {
        val w = InventoryLayout.BOX_W
        var x0 = w; var y0 = 12; var x1 = -1; var y1 = -1
        for (y in 0 until 12) for (x in 0 until w) if (yellow(px[y * w + x])) {
            x0 = minOf(x0, x); x1 = maxOf(x1, x); y0 = minOf(y0, y); y1 = maxOf(y1, y)
        }
        if (x1 < 0) return null
        val box = Box(grid.x(sx + x0, 0.0), grid.y(sy + y0, 0.0), grid.x(sx + x1 + 1, 0.0), grid.y(sy + y1 + 1, 0.0))
        val (text, score) = XpReader.readLine(frame, box, countGlyphs) { f, i -> yellow(f.pixels[i]) } ?: return null
        if (score > 0.25) return null
        val n = text.trimEnd('K', 'M').toLongOrNull() ?: return null
        return when (text.last()) { 'K' -> n * 1_000; 'M' -> n * 1_000_000; else -> n }
    }
}
