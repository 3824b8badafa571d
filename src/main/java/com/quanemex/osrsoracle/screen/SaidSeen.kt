package com.quanemex.osrsoracle.screen

/**
 * A [Said] line matched on screen: the box it was found in, how far off the match was, and the
 * minute of day, when known.
 */
data class SaidSeen(val said: Said, val line: Box, val error: Double, val minuteOfDay: Int?)
