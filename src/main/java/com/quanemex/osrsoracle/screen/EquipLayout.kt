package com.quanemex.osrsoracle.screen

/**
 * Layout of the equipment panel: the slot names, where each slot's tile sits relative to the head
 * slot, and the colours of the slot borders.
 */
object EquipLayout {

    const val TILE = 36

    /** Slot names, in the order of offsets. */
    val names = listOf(
        "head", "cape", "neck", "ammo",
        "weapon", "body", "shield",
        "legs",
        "hands", "feet", "ring",
    )

    /** (x, y) of each slot's tile relative to the head tile, in pixels at scale 1. */
    var offsets = listOf(
        0 to 0,        // 0 head
        -41 to 39,     // 1 cape
        0 to 39,       // 2 neck
        41 to 39,      // 3 ammo
        -56 to 78,     // 4 weapon
        0 to 78,       // 5 body
        56 to 78,      // 6 shield
        0 to 118,      // 7 legs
        -56 to 158,    // 8 hands
        0 to 158,      // 9 feet
        56 to 158,     // 10 ring
    )

    // A slot's border: a dark outer line with a light line just inside it.
    var dark = 0x2D2B24      // outer line
    var light = 0x716451     // inner line
    var tolerance = 54       // summed RGB distance

    /** Share of a slot's border samples that must match for the slot to count as seen. */
    var boxShare = 0.70
    /** Slots that must be seen for the panel to count as found. */
    var need = 9
    /** The drawn panel's edges (left, top, right, bottom) relative to the head tile, in pixels at
     *  scale 1. */
    var panel = intArrayOf(-84, -11, 120, 264)

    /** The scan for the panel starts at this fraction of the frame's width. */
    var fromX = 0.35
}
