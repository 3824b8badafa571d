/*
 * Maps a timer's bottle colour, read from the low 24 bits of liquid as red, green and blue, to the
 * nearest entry of a fixed table. Nearness is the summed channel distance, and only entries whose
 * divine flag equals the timer's sparkle flag are compared. nameOf gives a display name, with
 * generic fallbacks, for the saved timer list. knownOf gives the entry itself, or null, for
 * tracking, and label turns a family id into alert wording.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs

/** Matches the liquid colour of a timer's bottle to a known potion. */
object Potions {
    fun nameOf(t: Timer): String {
        // A liquid of 0 means no colour was read, so only the sparkle flag picks the generic name.
        if (t.liquid == 0) return if (t.sparkles) "Divine potion" else "Potion"
        val r = (t.liquid shr 16) and 0xff
        val g = (t.liquid shr 8) and 0xff
        val b = t.liquid and 0xff
        // Example: liquid 0x785A32 without sparkles gives r=120, g=90, b=50. Stamina (110, 87, 50)
        // scores 10+3+0=13, well below Antifire's 130 and Overload's 185.
        val best = known.filter { it.divine == t.sparkles }
            .minByOrNull { abs(it.r - r) + abs(it.g - g) + abs(it.b - b) }
        // Too far from any known colour.
        if (best == null || abs(best.r - r) + abs(best.g - g) + abs(best.b - b) >= 200)
            return if (t.sparkles) "Divine potion" else "Potion"
        return best.label
    }

    /** The same match as [nameOf], returning the entry itself. */
    fun knownOf(t: Timer): Known? {
        // Unlike nameOf, no colour or no near match gives null instead of a generic name, so such
        // timers are never tracked.
        if (t.liquid == 0) return null
        val r = (t.liquid shr 16) and 0xff
        val g = (t.liquid shr 8) and 0xff
        val b = t.liquid and 0xff
        val best = known.filter { it.divine == t.sparkles }
            .minByOrNull { abs(it.r - r) + abs(it.g - g) + abs(it.b - b) } ?: return null
        // The cut-off of 200 is the same as in nameOf, so both agree on which timers are known.
        return if (abs(best.r - r) + abs(best.g - g) + abs(best.b - b) < 200) best else null
    }

    /**
     * id names the family shared by variants: Antifire and Extended antifire are both antifire, so
     * PotionWatch keeps one entry for either.
     */
    class Known(val id: String, val label: String, val divine: Boolean,
                val r: Int, val g: Int, val b: Int)

    /** Name of a potion family as used in alert texts. */
    fun label(id: String): String = when (id) {
        "divine" -> "Your divine potion"; "antifire" -> "Your antifire"
        "superantifire" -> "Your super antifire"; "stamina" -> "Your stamina potion"
        "antipoison" -> "Your poison resistance"; "antivenom" -> "Your venom resistance"
        "overload" -> "Overload"; "saturatedheart" -> "The saturated heart"
        "prayerenhance" -> "Prayer enhance"; else -> "Your potion"
    }

    /**
     * When two entries tie on distance, the earlier one in this list wins, since minByOrNull keeps
     * the first minimum.
     */
    private val known = listOf(
        // divine
        Known("divine", "Divine super combat", true, 20, 90, 20),
        Known("divine", "Divine super attack", true, 40, 70, 200),
        Known("divine", "Divine super strength", true, 220, 220, 220),
        Known("divine", "Divine super defence", true, 220, 180, 40),
        Known("divine", "Divine ranging", true, 90, 200, 220),
        Known("divine", "Divine magic", true, 230, 170, 170),
        Known("divine", "Divine bastion", true, 200, 90, 30),
        Known("divine", "Divine battlemage", true, 230, 150, 40),
        // plain
        Known("antifire", "Antifire", false, 120, 40, 130),
        Known("antifire", "Extended antifire", false, 90, 60, 170),
        Known("superantifire", "Super antifire", false, 170, 130, 200),
        Known("stamina", "Stamina", false, 110, 87, 50),
        Known("antipoison", "Antipoison", false, 120, 200, 40),
        Known("antipoison", "Superantipoison", false, 230, 80, 160),
        Known("antivenom", "Anti-venom", false, 40, 70, 60),
        Known("overload", "Overload", false, 25, 25, 25),
        Known("prayerenhance", "Prayer enhance", false, 140, 60, 200),
    )
}
