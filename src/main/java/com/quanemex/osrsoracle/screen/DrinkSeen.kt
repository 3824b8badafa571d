package com.quanemex.osrsoracle.screen

/** A drink line found in chat, with where it was found. */
data class DrinkSeen(
    val drink: Drink,
    /** The screen box of the matched line. */
    val line: Box,
    /** How far the match fell short of exact. */
    val error: Double,
    /** The minute of the day, if known. */
    val minuteOfDay: Int?,
)
