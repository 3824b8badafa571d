/*
 * Parses a gzip stream in this order: a 4-byte tag, the grid side, an unsigned-short count of
 * signatures, then an unsigned-short count of items. Each signature has two dimension bytes, 32
 * nibble-packed index bytes and 64 packed colours. Each item has an id, a sprite index and two
 * length-prefixed strings. byPicture is then derived, keeping one item per sprite index.
 */
package com.quanemex.osrsoracle.screen

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/** The item-signature table: every sprite's key, and every item that wears it. */
class InvSigs(val sprites: List<ItemSig>, val items: List<InvItem>) {
    /** One entry per sprite: the first item that wears each picture. */
    val byPicture: List<InvItem> = run {
        val seen = HashSet<Int>()
        // HashSet.add returns false on a repeat, so only the first item for each sprite survives
        // and list order is kept.
        items.filter { seen.add(it.sprite) }
    }

    companion object {
        @Throws(IOException::class)
        fun read(input: InputStream): InvSigs = DataInputStream(GZIPInputStream(input).buffered()).use { s ->
            require(String(ByteArray(4).also(s::readFully)) == "OSI1") { "not an inventory signature table" }
            // Side of each signature grid; only ItemSig.GRID is supported.
            val side = s.readUnsignedByte()
            require(side == ItemSig.GRID)
            val sigs = List(s.readUnsignedShort()) {
                val dimX = s.readUnsignedByte()
                val dimY = s.readUnsignedByte()
                // Two nibbles per byte, high nibble first.
                val indices = IntArray(side * side)
                for (i in 0 until side * side step 2) {
                    val b = s.readUnsignedByte()
                    indices[i] = b shr 4
                    indices[i + 1] = b and 0xF
                }
                // Each bin is a 5-5-5 RGB colour widened to 8 bits per channel.
                val bins = IntArray(side * side) {
                    // For example, w = 0x7FFF widens to 0xF8F8F8; the low three bits of each
                    // channel stay zero.
                    val w = s.readUnsignedShort()
                    ((w and 0x1F) shl 3) or ((w shr 5 and 0x1F) shl 11) or ((w shr 10 and 0x1F) shl 19)
                }
                ItemSig(dimX, dimY, indices, bins)
            }
            val items = List(s.readUnsignedShort()) {
                fun text(): String {
                    val n = s.readUnsignedByte()
                    // The length prefix is a single byte, so each string holds at most 255 bytes,
                    // decoded as UTF-8.
                    return String(ByteArray(n).also(s::readFully))
                }
                val id = s.readUnsignedShort()
                val sprite = s.readUnsignedShort()
                val name = text()
                // An empty icon string falls back to the name plus ".png".
                InvItem(id, sprite, name, text().ifEmpty { "$name.png" })
            }
            InvSigs(sigs, items)
        }
    }
}
