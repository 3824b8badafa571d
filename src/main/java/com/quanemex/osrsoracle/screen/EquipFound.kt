package com.quanemex.osrsoracle.screen

import kotlin.math.roundToInt

/** The found panel -- origin of tile 0 (the head slot) plus the scale. */
data class EquipFound(val hx: Double, val hy: Double, val k: Double, val seen: Int, val score: Double) {

    fun tile(i: Int): Box {
        val (tc, tr) = EquipLayout.offsets[i]
        val x = hx + tc * k
        val y = hy + tr * k
        return Box(x.roundToInt(), y.roundToInt(), (x + EquipLayout.TILE * k).roundToInt(),
            (y + EquipLayout.TILE * k).roundToInt())
    }

    val panel: Box
        get() = Box(
            (hx + EquipLayout.panel[0] * k).roundToInt(), (hy + EquipLayout.panel[1] * k).roundToInt(),
            (hx + EquipLayout.panel[2] * k).roundToInt(), (hy + EquipLayout.panel[3] * k).roundToInt(),
        )
}
