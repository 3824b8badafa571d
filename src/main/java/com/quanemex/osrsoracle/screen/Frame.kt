/*
 * Wraps packed RGB pixels with channel extraction, row-major indexing, and per-pixel brightness
 * and colour-difference measures used to read a frame.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs

/** A captured frame: packed RGB pixels, row-major. */
class Frame(val width: Int, val height: Int, val pixels: IntArray) {

    fun r(index: Int): Int = (pixels[index] shr 16) and 0xFF

    fun g(index: Int): Int = (pixels[index] shr 8) and 0xFF

    fun b(index: Int): Int = pixels[index] and 0xFF

    /**
     * Row-major index; e.g. width 100, x 3, y 2 gives 203.
     */
    fun at(x: Int, y: Int): Int = y * width + x

    /** Brightest channel of a pixel. */
    fun value(index: Int): Int {
        val p = pixels[index]
        return maxOf((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
    }

    /** Manhattan distance between the channels of two pixels. */
    fun distance(index: Int, other: Int): Int {
        val a = pixels[index]
        val b = pixels[other]
        // Sums the per-channel gaps, e.g. (10,20,30) against (13,18,30) gives 3+2+0 = 5.
        return abs(((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)) +
            abs(((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)) +
            abs((a and 0xFF) - (b and 0xFF))
    }
}
