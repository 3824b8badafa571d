package com.quanemex.osrsoracle.screen

/** Everything readable on one frame. Any field the UI isn't showing reads as null. */
data class Facts(
    val hp: Int? = null, val hpShare: Double? = null,
    val prayer: Int? = null, val prayerShare: Double? = null,
    val run: Int? = null, val spec: Int? = null,
    val coins: Long? = null, val coinsText: String? = null, val coinsUnit: Char? = null,
    val xp: Long? = null,
    val timers: List<Timer> = emptyList(),
)
