/*
 * Holds the slot grid's size, pitches and tab offsets, plus colour tests for the panel's stone and
 * lit pixels. The pitch and offset fields are vars on a shared object, so any change applies to
 * every InventoryFound at once.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs

/**
 * The fixed-mode inventory, in the grid's units.
 */
object InventoryLayout {
    /** Columns. */
    const val ACROSS = 4
    /** Rows. */
    const val DOWN = 7
    /** Slot to slot. */
    var pitchX = 42
    var pitchY = 36

    /** The slot box. */
    const val BOX_W = 36
    const val BOX_H = 32

    /** The inventory panel's stone: a dull brown. */
    fun stone(r: Int, g: Int, b: Int) =
        abs(r - 101) + abs(g - 92) + abs(b - 76) <= 45 && r - b > 12

    /** Lit: strongly red, with little green and blue. */
    fun lit(r: Int, g: Int, b: Int) = r - g > 45 && r > 95 && b < 70 && g < 80

    var fromX = 0.6

    // -------- the equipment tab --------
    /** The equipment tab's size, its pitch, and the offset from it to slot 0. */
    var tabW = 38
    var tabH = 37
    var tabPitchY = 38.5
    var tabPitchX = 48
    /**
     * Negative, so slot 0 lies 188 units left of the tab's corner.
     */
    var slotFromTabX = -188
    var slotFromTabY = 14                                   // tab to slot 0
}
