package com.quanemex.osrsoracle.screen

/**
 * One line the game can say: its id, the potion and kind it belongs to, its colour and the text
 * shown on screen.
 */
class Said(val id: String, val potion: String, val kind: String, val colour: String, val text: String)
