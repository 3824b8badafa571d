package com.quanemex.osrsoracle.screen

/** Summed channel distance of two ARGB colours. */
fun diff(a: Int, b: Int): Int =
    kotlin.math.abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) +
        kotlin.math.abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) +
        kotlin.math.abs((a and 0xFF) - (b and 0xFF))

/** Reads the 28 inventory slots. Completed by the equipment and inventory issue. */
object InventoryReader {
    /** The colour step that still counts as smooth inside an icon. */
    var smooth = 40
}
