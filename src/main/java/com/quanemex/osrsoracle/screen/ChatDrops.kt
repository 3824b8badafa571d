/*
 * Extracts the item name from chat drop lines with one anchored regex, so "Valuable drop: 3 x Rune
 * bar (36,000 coins)" yields "Rune bar".
 */
package com.quanemex.osrsoracle.screen

/** Parsing for game-chat drop lines — `Valuable/Untradeable drop: <item>(qty, coins)`. */
object ChatDrops {
  private val DROP = Regex("^(?:Valuable|Untradeable) drop: (?:([\\d,]+) x )?(.+?)(?: \\(([\\d,]+) coins?\\))?\\.?$")

  /** The item name in a drop line, or null when [body] isn't a (well-formed) drop line. Group
   *  2 is the item — optional group 1 is the quantity, optional group 3 the coin value. */
  fun item(body: String): String? = DROP.find(body)?.groupValues?.get(2)
}
