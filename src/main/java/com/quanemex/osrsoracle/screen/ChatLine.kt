package com.quanemex.osrsoracle.screen

/**
 * One chat line read off the frame: its text, the share of it that matched badly, the minute of
 * day of its timestamp, its channel, sender and body, the colour of its body, its colour runs and
 * where it stands on the frame.
 */
data class ChatLine(
    val text: String,
    val misfit: Double,
    val minute: Int?,
    val sender: String?,
    val channel: String?,
    val body: String,
    val colour: String,
    val spans: List<ChatSpan>,
    val box: Box,
)
