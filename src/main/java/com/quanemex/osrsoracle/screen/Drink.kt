package com.quanemex.osrsoracle.screen

/**
 * A potion that can be drunk, with how long its effect lasts.
 */
class Drink(
    /** The family of potions the drink belongs to. */
    val family: String,
    /** The name shown for the drink. */
    val label: String,
    val seconds: Int,
    val name: String,
) {
    /** The line the client writes when a potion is drunk. */
    val text: String get() = "You drink some of your $name."
}
