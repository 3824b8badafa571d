package com.quanemex.osrsoracle.screen

/** An item placed at a point, with its icon and match score. */
class Placed(
    val item: InvItem,
    val icon: Icon,
    val score: Double,
    val x: Int, val y: Int
)
