package com.quanemex.osrsoracle.screen

/**
 * A word read from the screen, with its reading error, its box, the colour it is drawn in and
 * its shadow.
 */
data class Word(val text: String, val error: Double, val box: Box, val colour: Int, val shadow: Double) {
    /** True when the text is non-empty and made only of digits and the K and M suffixes. */
    val isNumber: Boolean get() = text.isNotEmpty() && text.all { it in Glyphs.NUMBER }
}
