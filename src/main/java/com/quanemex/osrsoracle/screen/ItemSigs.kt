/*
 * Loads a gzipped table of sprite signatures and the items that use them, then finds the closest
 * item to a measured signature within one equipment slot. read() consumes the stream strictly in
 * order: header, every sprite, then every item. match() searches the per-slot groups built once at
 * construction and looks up each item's sprite by its sprite field.
 */
package com.quanemex.osrsoracle.screen

import java.io.DataInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Item signatures: the sprite signatures and the items that use them,
 * grouped by equipment slot.
 */
class ItemSigs(
    val sprites: List<ItemSig>,
    val items: List<SigItem>
) {
    /** The items by slot, grouped once: "2h" is filed under "weapon", and
     *  only the first item of each sprite is kept. */
    private val bySlot = items
        .groupBy { if (it.slot == "2h") "weapon" else it.slot }
        .mapValues { (_, list) -> list.distinctBy { it.sprite } }

    /**
     * The item closest to [sig] in [slot], with the closest two kept, so the
     * margin to the runner-up is the gap between the two rather than to
     * everything else. Null when the slot has nothing.
     */
    fun match(slot: String, sig: ItemSig): Match? {
        // Keys are regrouped, so "2h" is never a key and asking for it returns null; two-handers
        // are found under "weapon".
        val list = bySlot[slot] ?: return null
        var best: SigItem? = null
        var d1 = Double.MAX_VALUE
        var d2 = Double.MAX_VALUE
        var runner: SigItem? = null
        // One pass keeps the two lowest distances. With 0.4, 0.2 and 0.3, 0.2 pushes 0.4 to
        // runner-up, then 0.3 replaces it, giving a margin of 0.1. A tie with the best takes the
        // runner-up branch, giving a margin of 0.
        for (item in list) {
            val d = sprites[item.sprite].distance(sig)
            if (d < d1) {
                d2 = d1
                runner = best
                d1 = d
                best = item
            } else if (d < d2) {
                d2 = d
                runner = item
            }
        }
        return best?.let {
            // A lone item in the slot gets margin 1.0 rather than an unbounded gap.
            Match(it, d1, if (runner == null) 1.0 else d2 - d1, runner)
        }
    }

    data class Match(
        val item: SigItem,
        val distance: Double,
        val margin: Double,
        val runnerUp: SigItem? // null when the item had no rival in the slot
    )

    companion object {
        /** The slot codes, indexed by a record's slot byte. */
        val SLOTS = listOf(
            "head", "cape", "neck", "ammo", "weapon", "2h",
            "body", "shield", "legs", "hands", "feet", "ring"
        )

        /** Read a gzipped signature table. */
        fun read(input: InputStream): ItemSigs = DataInputStream(
            GZIPInputStream(input).buffered()
        ).use { it.run {
            val magic = ByteArray(4)
            readFully(magic)
            require(String(magic) == "OSG1") { "not an item signature table" }
            // The stored grid must equal ItemSig.GRID, or the cell arrays would not line up.
            val n = readUnsignedByte()
            require(n == ItemSig.GRID)
            ItemSigs(
                List(readUnsignedShort()) {
                    val w = readUnsignedByte()
                    val h = readUnsignedByte()
                    // Coverage, two cells a byte; colour, a packed 5-5-5.
                    val cov = IntArray(n * n)
                    // High nibble first, so byte 0x3A gives cells of 3 and 10.
                    for (c in 0 until n * n step 2) {
                        val b = readUnsignedByte()
                        cov[c] = b shr 4
                        cov[c + 1] = b and 0xf
                    }
                    val rgb = IntArray(n * n) {
                        // Blue sits in the low 5 bits, green in the next 5 and red above that;
                        // each is shifted left 3, back to 0..248.
                        val p = readUnsignedShort()
                        (p and 31) shl 3 or (p shr 10 and 31 shl 19) or (p shr 5 and 31 shl 11)
                    }
                    ItemSig(w, h, cov, rgb)
                },
                List(readUnsignedShort()) {
                    val id = readUnsignedShort()
                    val sprite = readUnsignedShort()
                    // A slot byte beyond the 12 codes throws here.
                    val slot = SLOTS[readUnsignedByte()]
                    val name = readText(this)
                    val icon = readText(this)
                    // An empty file name stands for the item's name with .png.
                    SigItem(id, sprite, slot, name, icon.ifEmpty { "$name.png" })
                }
            )
        } }

        /**
         * Each text is prefixed by one unsigned length byte, so it holds at most 255 UTF-8 bytes.
         */
        private fun readText(data: DataInputStream) =
            ByteArray(data.readUnsignedByte()).also(data::readFully)
                .let { String(it, Charsets.UTF_8) }
    }
}
