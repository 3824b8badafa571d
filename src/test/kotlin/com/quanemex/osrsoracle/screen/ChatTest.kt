/*
 * Plain JUnit tests for reading chat and what is built on it. ChatReader reads a Painter-drawn
 * chat box into a ChatLine, and ChatParse.split uses colour spans to separate channel, sender and
 * body. ChatKinds classifies the parts, ChatLines matches potion messages by edit distance, and
 * FarmClock computes ready times. ChatActions answers server messages and writes to a key store.
 */
package com.quanemex.osrsoracle.screen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatReaderTest {
    @Test
    fun readsADrawnLineWithItsTimestampAndColours() {
        // grid is shared static state. It is cleared before and after the test so that the scale
        // found here cannot leak into other tests.
        ChatReader.grid = null
        // The frame is twice 765 by 503, and the chat is drawn at k = 2 to match.
        val p = Painter(765 * 2, 503 * 2)
        p.chatBox(listOf(listOf("[10:05] " to BLACK, "Zezima: " to BLACK, "Buying 2 rune bars!" to BLUE)), k = 2)

        val line = ChatReader.read(p.frame()).single()

        assertEquals("[10:05] Zezima: Buying 2 rune bars!", line.text)
        // The minute of day comes from "[10:05]": 10 * 60 + 5 = 605.
        assertEquals(605, line.minute)
        assertEquals("Zezima", line.sender)
        assertEquals(null, line.channel)
        assertEquals("Buying 2 rune bars!", line.body)
        assertEquals("blue", line.colour)
        // The black timestamp and black name merge into one black span. The line's colour is that
        // of its blue message.
        assertEquals(listOf("black", "blue"), line.spans.map { it.colour })
        // The glyphs are drawn exactly in the reader's font, so the fit is perfect.
        assertEquals(0.0, line.misfit, 0.0)
        assertEquals(2.0, ChatReader.grid!!.k, 1e-9)
        ChatReader.grid = null
    }
}

class ChatParseTest {
    /**
     * Builds spans from text/colour pairs, each with 0 as its third value.
     */
    private fun spans(vararg parts: Pair<String, String>) = parts.map { ChatSpan(it.first, it.second, 0) }

    @Test
    fun splitsServerPublicPrivateAndTaggedLines() {
        val server = "Your Zulrah kill count is: 57."
        // A single colour with no prefix leaves everything as the body, with no channel or sender.
        assertEquals(Triple(null, null, server), ChatParse.split(server, spans(server to "black")))
        assertEquals("killcount", ChatKinds.of(null, null, server))

        // A name coloured like its message is no speaker.
        assertEquals(Triple(null, null, "Note: hi"), ChatParse.split("Note: hi", spans("Note: hi" to "black")))
        // The name is black and the message blue, so the differing colours make "Zezima" the
        // sender.
        val public = ChatParse.split("Zezima: hi", spans("Zezima: " to "black", "hi" to "blue"))
        assertEquals(Triple(null, "Zezima", "hi"), public)
        assertEquals("public", ChatKinds.of(public.first, public.second, public.third))

        // The "From" prefix yields a channel and sender even when the whole line is one colour.
        val private = ChatParse.split("From Mod Ash: hello", spans("From Mod Ash: hello" to "cyan"))
        assertEquals(Triple("From", "Mod Ash", "hello"), private)
        assertEquals("private", ChatKinds.of(private.first, private.second, private.third))

        // A bracketed tag before the name becomes the channel.
        val clan = ChatParse.split("[Clan] Zezima: gz", spans("[Clan] Zezima: gz" to "black"))
        assertEquals(Triple("Clan", "Zezima", "gz"), clan)
        assertEquals("clan", ChatKinds.of(clan.first, clan.second, clan.third))

        assertEquals(listOf("drop", "levelup", "slayer", "farming", "quest", "game"), listOf(
            "Valuable drop: Rune bar (12,000 coins)",
            "Congratulations, you've just advanced your Attack level. You are now level 70.",
            "You're assigned to kill Trolls; only 80 more to go.",
            "You plant a ranarr seed in the herb patch.",
            "Congratulations, you've completed a quest: Cook's Assistant",
            "Welcome to Old School RuneScape.",
        ).map { ChatKinds.of(null, null, it) })
    }
}

class ChatLinesTest {
    /**
     * Builds a minute-600 line with no spans. The distinct box checks that the box is carried
     * through to the result.
     */
    private fun line(body: String, colour: String = "black") =
        ChatLine(body, 0.0, 600, null, null, body, colour, emptyList(), Box(1, 2, 3, 4))

    @Test
    fun matchesPotionLinesOnlyCloseEnough() {
        // "potlon" is one edit from "potion" and matches. "stuff" is too far off. Of the two
        // expiry lines, only the brown one is reported.
        val read = ChatLines.from(listOf(
            line("You drink some of your stamina potlon."),
            line("You drink some of your stamina stuff."),
            line("Your stamina enhancement has expired.", "brown"),
            line("Your stamina enhancement has expired.", "blue"),
        ))
        assertEquals(listOf("Stamina"), read.drinks.map { it.drink.label })
        // The error is the edit distance, 1, divided by the length of the expected sentence.
        assertEquals(1.0 / "You drink some of your stamina potion.".length, read.drinks[0].error, 1e-9)
        assertEquals(Box(1, 2, 3, 4), read.drinks[0].line)
        assertEquals(listOf("stamina.gone"), read.said.map { it.said.id })
        assertEquals(600, read.said[0].minuteOfDay)
        // Turning kitten into sitting takes two substitutions and one insertion.
        assertEquals(3, ChatLines.distance("kitten", "sitting"))
    }
}

class FarmClockTest {
    /**
     * Times are in milliseconds: 1_020_000 is 1020 s, which is 17 minutes in.
     */
    @Test
    fun countsWholeCyclesFromTheCycleThePlantingFallsIn() {
        // Planted 7 minutes into a 10-minute cycle: four more cycles from its start.
        assertEquals((600 + 4 * 600) * 1000L, FarmClock.ready(10, 5, 1_020_000))
        // With cycles shifted 4 minutes earlier, its cycle opened at 960 s.
        assertEquals((960 + 4 * 600) * 1000L, FarmClock.ready(10, 5, 1_020_000, offsetMinutes = 4))
    }
}

class ChatActionsTest {
    /**
     * A map-backed Keys store in which putting null removes the key. The test checks it is left
     * empty.
     */
    private val store = HashMap<String, Any?>()
    private val keys = object : Keys {
        override fun get(key: String) = store[key]
        override fun put(changes: Map<String, Any?>) { for ((k, v) in changes) if (v == null) store.remove(k) else store[k] = v }
    }
    /**
     * One slayer task, one patch kind and one ranarr crop are known. "Ogres" and "bush patch" fall
     * outside this data.
     */
    private val data = ChatData(
        listOf("trolls" to "Trolls"), listOf(ChatData.FarmKind("herb", "herb patch")),
        listOf(ChatData.FarmCrop("ranarr", "Ranarr", "herb", 20, 5, "ranarr seed")), emptyList(),
    )
    /**
     * The fourth callback ignores whatever it is given.
     */
    private val actions = ChatActions(keys, { data }, { _, _, _, _ -> })

    /**
     * Wraps a body as a black server entry with no sender or channel, its kind taken from
     * ChatKinds.
     */
    private fun server(body: String) = ChatEntry(0, null, body, null, null, body, "black", ChatKinds.of(null, null, body))

    @Test
    fun unknownTaskAndPatchAreAnsweredAndChangeNothing() {
        assertEquals(listOf("Slayer tracker: \"Ogres\" is not a task it knows, so nothing was changed."),
            actions.on(server("You're assigned to kill Ogres; only 40 more to go.")))
        assertEquals(listOf("Farming timers: \"bush patch\" is not a patch they know, so no timer was started."),
            actions.on(server("You plant a ranarr seed in the bush patch.")))
        // Unknown names produce only a reply and leave the store untouched.
        assertTrue(store.isEmpty())
        // The known crop and patch start a timer, and the reply states the grow time.
        assertEquals(listOf("Farming timers: Ranarr in the herb patch, grown in 1h 20m."),
            actions.on(server("You plant a ranarr seed in the herb patch.")).map { it })
    }
}
