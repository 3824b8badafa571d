/*
 * Converts game cell coordinates to screen pixels using a fixed pitch and origin.
 */
package com.quanemex.osrsoracle.screen

/** Maps game cells to screen pixels: cell pitch [k] and origin ([ox], [oy]). */
data class Grid(val k: Double, val ox: Double, val oy: Double) {

    /** Screen x of the centre of game column [gx] (+[f] columns), with [k] the cell pitch. */
    fun x(gx: Int, f: Double = 0.5): Int = (ox + (gx + f) * k).toInt()

    /**
     * Same mapping down from oy; toInt truncates, rounding positive positions down.
     */
    fun y(gy: Int, f: Double = 0.5): Int = (oy + (gy + f) * k).toInt()
}
