/*
 * Lays a Grid over a Frame and samples one pixel per world cell.
 */
package com.quanemex.osrsoracle.screen

/** The game plane as [width]×[height] world cells laid over a frame. */
class GamePixels(val frame: Frame, val grid: Grid) {
    /**
     * Counts whole cells from origin to edge; e.g. width 800, ox 4, k 12.5 gives 796/12.5 = 63.68,
     * truncated to 63.
     */
    val width: Int = ((frame.width - grid.ox) / grid.k).toInt()
    val height: Int = ((frame.height - grid.oy) / grid.k).toInt()

    /** Pixel at the centre of a world cell, clamped onto the frame. */
    fun at(gx: Int, gy: Int): Int {
        val x = grid.x(gx).coerceIn(0, frame.width - 1)
        val y = grid.y(gy).coerceIn(0, frame.height - 1)
        return frame.pixels[y * frame.width + x]
    }
}
