package com.quanemex.osrsoracle.screen

/** A run of chat text in one colour. */
data class ChatSpan(
    val text: String,
    /** The colour's name. */
    val colour: String,
    val rgb: Int,
)
