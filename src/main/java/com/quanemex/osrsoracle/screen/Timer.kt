/*
 * Carries one timer read off the screen. Equality and hashing use only text and tile, so timers
 * that differ in seconds, signature, liquid or sparkles collapse together in sets and maps.
 */
package com.quanemex.osrsoracle.screen

/**
 * One timer read off the screen: its text, its seconds, the tile it sits on and the icon
 * [signature]. Two timers are equal when they share text and tile.
 */
data class Timer(val text: String, val seconds: Int, val tile: Box, val signature: IntArray, val liquid: Int = 0, val sparkles: Boolean = false) {
    override fun equals(other: Any?) = other is Timer && other.text == text && other.tile == tile
    override fun hashCode() = text.hashCode() * 31 + tile.hashCode()
}
