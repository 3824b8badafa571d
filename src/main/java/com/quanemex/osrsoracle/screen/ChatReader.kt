package com.quanemex.osrsoracle.screen

/** Reads the chat box of the fixed-mode client. Completed by the chat issue. */
object ChatReader {
    @Volatile var grid: Grid? = null
    var stages = ""

    /** The grid a frame of [width] implies: the fixed-mode client's 765 game pixels across it. */
    fun gridFor(width: Int): Grid? = if (width > 0) Grid(width / 765.0, 0.0, 0.0) else null

    fun read(frame: Frame): List<ChatLine> = emptyList()
}
