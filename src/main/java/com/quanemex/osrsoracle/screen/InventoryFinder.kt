/*
 * Finds the inventory tab's top-left corner in a frame. The last result is cached, and find reuses
 * it only while the grid is unchanged and isInventory still passes at that spot. Otherwise a full
 * scan runs and its result replaces the cache. Detection rests on share, which gives the fraction
 * of sampled pixels in a tab-sized box that pass a colour test.
 */
package com.quanemex.osrsoracle.screen

/**
 * Locates the inventory panel. Scan rows for a run of lit pixels, take its
 * left edge as the tab's column, and walk up while the probe columns are still
 * lit, so the reported origin is the top row's. [isInventory] then checks the
 * neighbouring tabs. The last hit is reused while it still checks out.
 */
class InventoryFinder {

    var last: InventoryFound? = null
        private set

    fun find(frame: Frame, grid: Grid): InventoryFound? {
        val g = GamePixels(frame, grid)
        last?.let { if (it.grid == grid && isInventory(g, it.tabX, it.tabY)) return it }
        // The cache is overwritten even with null, so after a miss the next call scans again.
        return scan(g).also { last = it }
    }

    private fun scan(g: GamePixels): InventoryFound? {
        val startX = (g.width * InventoryLayout.fromX).toInt()
        // Only every second row is scanned.
        for (y in 0 until g.height step 2) {
            var run = 0
            // x runs up to width inclusive, so a lit run that touches the right edge is still
            // closed and tested.
            for (x in startX..g.width) {
                if (x < g.width && g.lit(x, y)) { run++; continue }
                if (run >= 26) {
                    // For example, a 30-pixel run that ends before x = 130 gives left = 100.
                    val left = x - run
                    var top = y
                    // Walk up to the panel's top row while either probe column is still lit.
                    while (top > 0 && g.lit(left + 3, top - 1) || top > 0 && g.lit(left + 18, top - 1)) top--
                    if (isInventory(g, left, top)) return InventoryFound(left, top, g.grid)
                }
                // The run resets after every unlit pixel, including after a candidate that failed
                // isInventory.
                run = 0
            }
        }
        return null
    }

    private fun GamePixels.lit(x: Int, y: Int): Boolean {
        val a = at(x, y); return InventoryLayout.lit(a shr 16 and 255, a shr 8 and 255, a and 255)
    }

    /** True when the tab at (x, y) is lit, the tabs below it and to its right
     * are stone, and the tab above is neither stone nor lit. */
    fun isInventory(g: GamePixels, x: Int, y: Int) =
        share(g, x, y.toDouble(), InventoryLayout::lit) >= 0.4 &&
            share(g, x, y + InventoryLayout.tabPitchY, InventoryLayout::stone) >= 0.35 &&
            share(g, x + InventoryLayout.tabPitchX, y.toDouble(), InventoryLayout::stone) >= 0.25 &&
            share(g, x, y - InventoryLayout.tabPitchY, InventoryLayout::stone) < 0.15 &&
            share(g, x, y - InventoryLayout.tabPitchY, InventoryLayout::lit) < 0.15

    private fun share(g: GamePixels, x: Int, y: Double, test: (Int, Int, Int) -> Boolean): Double {
        // y may be fractional once a tab pitch is added; it is truncated to a row here.
        val top = y.toInt()
        var n = 0; var hits = 0
        // Every second pixel is sampled, inset 2 from the top and left edges and 4 from the bottom
        // and right. Samples outside the frame are skipped, and 0.0 is returned when none fall
        // inside.
        for (py in top + 2 until top + InventoryLayout.tabH - 4 step 2)
            for (px in x + 2 until x + InventoryLayout.tabW - 4 step 2) {
                if (px !in 0 until g.width || py !in 0 until g.height) continue
                val a = g.at(px, py); n++
                if (test(a shr 16 and 255, a shr 8 and 255, a and 255)) hits++
            }
        return if (n == 0) 0.0 else hits / n.toDouble()
    }
}
