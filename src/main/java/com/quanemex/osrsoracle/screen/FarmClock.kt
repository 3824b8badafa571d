/*
 * Turns a planting time into the epoch millis when a patch finishes growing, counting whole growth
 * cycles from the cycle boundary the planting falls in.
 */
package com.quanemex.osrsoracle.screen

object FarmClock {
    /**
     * When a patch planted at [planted] (epoch millis) has grown through [stages] stages, in
     * epoch millis. Growth cycles are aligned to the wall clock, shifted by [offsetMinutes].
     */
    fun ready(cycleMinutes: Int, stages: Int, planted: Long, offsetMinutes: Int = 0): Long {
        val cycle = cycleMinutes * 60L
        val offset = Math.floorMod(offsetMinutes, cycleMinutes) * 60L
        // Rounds the shifted planting second down to its cycle start; e.g. cycle 600 s, offset 0,
        // planted 1000 s gives 600, and 4 stages give 2,400,000 ms.
        val plantedSeconds = planted / 1000 + offset - (planted / 1000 + offset) % cycle
        return (plantedSeconds + (stages - 1) * cycle - offset) * 1000
    }
}
