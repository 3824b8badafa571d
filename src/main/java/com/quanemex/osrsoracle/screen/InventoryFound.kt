/*
 * Turns inventory indices into points offset from the found equipment tab, and bounds the whole
 * panel. Offsets and pitches are read from InventoryLayout on every call, so changing them moves
 * every later result.
 */
package com.quanemex.osrsoracle.screen

/**
 * Where the inventory was found: the equipment tab's corner and the grid
 * laid over the screen.
 */
data class InventoryFound(
    val tabX: Int, val tabY: Int,
    val grid: Grid
) {
    /** The slot under inventory index [i], where the layout says it is. */
    fun slot(i: Int): Pair<Int, Int> = Pair(
        tabX + InventoryLayout.slotFromTabX + (i % InventoryLayout.ACROSS) * InventoryLayout.pitchX,
        tabY + InventoryLayout.slotFromTabY + (i / InventoryLayout.ACROSS) * InventoryLayout.pitchY
    )

    /** The inventory panel, from the first slot to the last with a margin. */
    val panel: Box
        get() {
            val (x0, y0) = slot(0)
            // Index 27 is column 3, row 6: with the defaults that is tabX - 188 + 126 and tabY +
            // 14 + 216.
            val (x1, y1) = slot(InventoryLayout.DOWN * InventoryLayout.ACROSS - 1)
            return Box(
                grid.x(x0 - 4, 0.0), grid.y(y0 - 4, 0.0),
                grid.x(x1 + InventoryLayout.BOX_W + 4, 0.0),
                grid.y(y1 + InventoryLayout.BOX_H + 4, 0.0)
            )
        }
}
