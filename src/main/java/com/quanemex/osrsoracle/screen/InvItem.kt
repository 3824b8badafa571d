package com.quanemex.osrsoracle.screen

/** An item of the inventory signature table: its id, the sprite it wears, its name and icon file. */
data class InvItem(val id: Int, val sprite: Int, val name: String, val icon: String)
