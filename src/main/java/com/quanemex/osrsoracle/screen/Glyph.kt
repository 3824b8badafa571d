/*
 * Parses art into rows, width taken from row 0 and height from the row count.
 */
package com.quanemex.osrsoracle.screen

/** One glyph drawn as '/'-separated rows, '#' marking a lit pixel. */
class Glyph(val char: Char, art: String) {
    val rows = art.split('/')
    val width = rows[0].length
    val height = rows.size
    fun lit(x: Int, y: Int) = rows[y][x] == '#'
}
