package com.quanemex.osrsoracle.screen

/** An item of the equipment signature table: id, sprite, the slot it is worn in, name and icon file. */
data class SigItem(val id: Int, val sprite: Int, val slot: String, val name: String, val icon: String)
