package com.quanemex.osrsoracle.screen

/** Reads the eleven slots off a found panel, by what each holds. */
object EquipReader {

    /** A slot that matches sure enough to be read alone: close to the sprite, and well separated from
     *  the runner-up. */
    var sureDistance = 0.22
    var sureMargin = 0.04

    /** Fewer item pixels than this and the slot is empty. */
    var emptyBelow = 12

    /**
     * The item's art from one slot, as 32x32 pixels sampled from two units inside the tile's edge.
     */
    fun sample(frame: Frame, found: EquipFound, slot: Int): IntArray {
        val (tc, tr) = EquipLayout.offsets[slot]
        val x0 = found.hx + tc * found.k
        val y0 = found.hy + tr * found.k
        val px = IntArray(32 * 32)
        for (v in 0 until px.size) {
            val lx = v % 32
            val ly = v / 32
            val x = (x0 + (lx + 2 + 0.5) * found.k).toInt().coerceIn(0, frame.width - 1)
            val y = (y0 + (ly + 2 + 0.5) * found.k).toInt().coerceIn(0, frame.height - 1)
            px[v] = frame.pixels[y * frame.width + x]
        }
        return px
    }

    /** Whether pixel v of a sample belongs to the item: away from the sample's corners and edges,
     *  and not stone-coloured background. */
    fun isItem(px: IntArray, v: Int): Boolean {
        val lx = v % 32
        val ly = v / 32
        if (minOf(lx, 31 - lx) + minOf(ly, 31 - ly) < 6) return false
        val p = px[v]
        return !ItemSig.stone((p shr 16) and 0xff, (p shr 8) and 0xff, p and 0xff)
    }

    fun read(frame: Frame, found: EquipFound, sigs: ItemSigs): List<SlotRead> =
        EquipLayout.names.mapIndexed { slot, name ->
            val px = sample(frame, found, slot)
            val n = (0 until 32 * 32).count { isItem(px, it) }
            if (n < emptyBelow) return@mapIndexed SlotRead(name, true, null, true)
            val sig = ItemSig.of(32, 32, px) { pos -> isItem(px, pos) }!!
            val res = sigs.match(name, sig)
            val sure = res != null && res.distance <= sureDistance && res.margin >= sureMargin
            SlotRead(name, false, res, sure)
        }
}
