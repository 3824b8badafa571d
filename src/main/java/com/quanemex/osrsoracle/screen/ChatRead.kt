package com.quanemex.osrsoracle.screen

/**
 * What one read of the chat found: the drinks seen and the other lines that were said.
 */
data class ChatRead(
    val drinks: List<DrinkSeen> = emptyList(),
    val said: List<SaidSeen> = emptyList(),
)
