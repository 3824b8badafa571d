/*
 * Holds the fixed text tables that the chat is matched against: the potions, whose drink line is
 * built from each name, and the messages written when an effect is about to end or has ended. The
 * two lists meet only through their family strings, such as divine or antifire. The said list also
 * has families such as overload with no drink here, and the stamina family has two gone messages,
 * the second keyed with an .old suffix.
 */
package com.quanemex.osrsoracle.screen

/**
 * As a Kotlin object it has one instance, and both lists are built once, on first access, then
 * shared by every reader.
 */
object DrinkTemplates {

    /**
     * Labels can repeat: the divine combat potion and divine super combat potion names both give
     * the label Divine super combat and 300 seconds, so a match on either reads the same. Names
     * are all distinct, so each drink's text line is distinct too. Extended forms sit beside their
     * base potions with longer seconds, for example Antifire at 360 and Extended antifire at 720.
     */
    val drinks = listOf(
        Drink("divine", "Divine super combat", 300, "divine combat potion"),
        Drink("divine", "Divine super combat", 300, "divine super combat potion"),
        Drink("divine", "Divine super attack", 300, "divine super attack potion"),
        Drink("divine", "Divine super strength", 300, "divine super strength potion"),
        Drink("divine", "Divine super defence", 300, "divine super defence potion"),
        Drink("divine", "Divine ranging", 300, "divine ranging potion"),
        Drink("divine", "Divine magic", 300, "divine magic potion"),
        Drink("divine", "Divine bastion", 300, "divine bastion potion"),
        Drink("divine", "Divine battlemage", 300, "divine battlemage potion"),
        Drink("stamina", "Stamina", 120, "stamina potion"),
        Drink("stamina", "Extended stamina", 240, "extended stamina potion"),
        Drink("antifire", "Antifire", 360, "antifire potion"),
        Drink("antifire", "Extended antifire", 720, "extended antifire potion"),
        Drink("superantifire", "Super antifire", 180, "super antifire potion"),
        Drink("superantifire", "Extended super antifire", 360, "extended super antifire potion"),
        Drink("antipoison", "Antipoison", 90, "antipoison potion"),
        Drink("antipoison", "Superantipoison", 360, "superantipoison potion"),
        Drink("antipoison", "Antidote+", 540, "antidote+ potion"),
        Drink("antipoison", "Antidote++", 720, "antidote++ potion"),
        Drink("antivenom", "Anti-venom", 720, "anti-venom potion"),
        Drink("antivenom", "Anti-venom+", 900, "anti-venom+ potion"),
        Drink("antivenom", "Extended anti-venom+", 1062, "extended anti-venom+ potion"),
    )

    /**
     * What the client writes when an effect is about to run out or has run out.
     */
    val said = listOf(
        Said("divine.warn", "divine", "warn", "red",
            "Your divine potion effect is about to expire."),
        Said("divine.gone", "divine", "gone", "red",
            "The effects of the divine potion have worn off."),
        Said("antifire.warn", "antifire", "warn", "purple",
            "Your antifire potion is about to expire."),
        Said("antifire.gone", "antifire", "gone", "purple",
            "Your antifire potion has expired."),
        Said("superantifire.warn", "superantifire", "warn", "purple",
            "Your super antifire potion is about to expire."),
        Said("superantifire.gone", "superantifire", "gone", "purple",
            "Your super antifire potion has expired."),
        Said("stamina.gone", "stamina", "gone", "brown",
            "Your stamina enhancement has expired."),
        Said("stamina.gone.old", "stamina", "gone", "brown",
            "Your stamina potion has expired."),
        Said("antipoison.gone", "antipoison", "gone", "red",
            "Your poison resistance has worn off."),
        Said("antivenom.gone", "antivenom", "gone", "red",
            "Your venom resistance has worn off."),
        Said("prayerenhance.gone", "prayerenhance", "gone", "red",
            "Your prayer enhance effect has worn off."),
        Said("overload.gone", "overload", "gone", "red",
            "The effects of overload have worn off, and you feel normal again."),
        Said("saturatedheart.gone", "saturatedheart", "gone", "red",
            "The effects of the saturated heart have worn off."),
    )

}
