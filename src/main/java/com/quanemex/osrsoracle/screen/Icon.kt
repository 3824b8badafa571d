/*
 * Holds a sprite as row-major ARGB pixels. It lazily builds a mask of interior pixels whose colour
 * stays within InventoryReader.smooth of all four neighbours. cropped trims a raw frame to the box
 * around pixels with alpha of 128 or more, and returns null for a fully transparent frame.
 */
package com.quanemex.osrsoracle.screen

/**
 * A sprite. `argb` holds `w*h` ARGB pixels, row by row.
 */
class Icon(val w: Int, val h: Int, val argb: IntArray) {

    /** Pixels strictly inside the outline: opaque, off the border, and with
     * every orthogonal neighbour opaque and close to it in colour. */
    val inner: BooleanArray by lazy {
        BooleanArray(w * h) { i ->
            val x = i % w
            val y = i / w
            // Border pixels are excluded first, which keeps the neighbour indices i±1 and i±w
            // inside the array.
            x != 0 && y != 0 && x != w - 1 && y != h - 1 &&
                (argb[i] ushr 24) >= 128 &&
                intArrayOf(i - 1, i + 1, i - w, i + w).all {
                    (argb[it] ushr 24) >= 128 &&
                        diff(argb[i], argb[it]) <= InventoryReader.smooth
                }
        }
    }

    companion object {
        /**
         * Cut a raw sprite frame to the bounding box of its opaque pixels, or
         * null when it has none.
         */
        fun cropped(w: Int, h: Int, argb: IntArray): Icon? {
            var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
            for (y in 0 until h) for (x in 0 until w) {
                if ((argb[y * w + x] ushr 24) < 128) continue
                if (x < x0) x0 = x
                if (x > x1) x1 = x
                if (y < y0) y0 = y
                if (y > y1) y1 = y
            }
            if (x1 < 0) return null
            val cw = x1 - x0 + 1
            val ch = y1 - y0 + 1
            // For example, if the opaque pixels span x 3..5 and y 2..3, then cw is 3 and ch is 2,
            // and output index 4 reads source pixel (4, 3).
            return Icon(cw, ch, IntArray(cw * ch) { argb[(y0 + it / cw) * w + x0 + (it % cw)] })
        }
    }
}
