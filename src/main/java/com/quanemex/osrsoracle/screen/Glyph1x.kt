/*
 * Keeps one integer per column, so width is the column count.
 */
package com.quanemex.osrsoracle.screen

/** A glyph at one screen pixel per font pixel, stored by column. */
class Glyph1x(val char: Char, val cols: IntArray) {
    val width: Int get() = cols.size
}
