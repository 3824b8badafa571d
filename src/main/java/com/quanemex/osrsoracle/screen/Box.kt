/*
 * Stores two box corners; width and height are their plain differences, negative when corners are
 * swapped.
 */
package com.quanemex.osrsoracle.screen

/** An axis-aligned box from (x0, y0) to (x1, y1). */
data class Box(val x0: Int, val y0: Int, val x1: Int, val y1: Int) {
  val width get() = x1 - x0
  val height get() = y1 - y0
}
