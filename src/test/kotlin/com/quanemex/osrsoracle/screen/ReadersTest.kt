/*
 * Tests the screen readers on synthetic frames drawn with Painter or gameScreen(), then feeds
 * XpTracker and TileClock timed readings to check when a value is accepted and how gain, hourly
 * rate and timer end follow.
 */
package com.quanemex.osrsoracle.screen

import org.junit.Assert.assertEquals
import org.junit.Test

class ReadersTest {
    @Test
    fun picksEachOrbsNumberByTheColourBesideIt() {
        val frame = gameScreen().frame()
        val facts = Readers.read(frame)
        assertEquals(listOf(75, 43, 88, 100), listOf(facts.hp, facts.prayer, facts.run, facts.spec))
        assertEquals(1.0, facts.hpShare!!, 1e-9)
        assertEquals(12_000L, facts.coins)
        assertEquals('K', facts.coinsUnit)
    }
}

class XpReaderTest {
    private fun band(text: String) = Painter(765, 503).apply { text(text, 500, 8, 0xFFFFFFFF.toInt()) }.frame()

    @Test
    fun readsCommaNumbersAndRejectsMisplacedCommas() {
        assertEquals(1_234_567L, XpReader.read(band("1,234,567")))
        // Groups of two digits between commas make the whole reading null rather than a partial
        // number.
        assertEquals(null, XpReader.read(band("12,34,567")))
    }
}

class TimerReaderTest {
    @Test
    fun readsMinutesAndSecondsNextToAGreenEdgedTile() {
        val p = Painter(400, 300)
        p.box(100, 100, 164, 164, 0xFF3C6E32.toInt())
        p.text("3m", 130, 140, 0xFFFFFFFF.toInt())
        p.box(250, 100, 314, 164, 0xFF6E6E6E.toInt())
        p.text("45s", 278, 140, 0xFFFFFFFF.toInt())

        val timers = TimerReader.read(p.frame())

        // Only the tile with the green edge colour yields a timer, so the grey-edged "45s" tile is
        // left out.
        assertEquals(listOf("3m"), timers.map { it.text })
        assertEquals(180, timers[0].seconds)
        assertEquals(Box(100, 100, 164, 164), timers[0].tile)
    }
}

class XpTrackerTest {
    @Test
    fun confirmsRepeatedReadingsAndRatesTheGain() {
        val t = XpTracker(300_000L)
        t.see(1_000, 0); t.see(1_000, 1_000)
        assertEquals(null, t.shown)
        t.see(1_000, 2_000)
        assertEquals(1_000L, t.shown)

        t.see(1_500, 30_000)
        // One reading of a new value leaves 1 000 shown; the second reading of 1 500 replaces it,
        // and gained is 1 500 minus 1 000.
        assertEquals(1_000L, t.shown)
        t.see(1_500, 60_000)
        assertEquals(1_500L, t.shown)
        assertEquals(500L, t.gained)
        // 500 over the 58 s since the track began.
        assertEquals(500L * 3_600_000 / 58_000, t.perHour(60_000))
        t.reset()
        assertEquals(0L, t.gained)
    }
}

class TileClockTest {
    @Test
    fun confirmsAReadingOnlyWhenTwoAgree() {
        val c = TileClock()
        assertEquals(null, c.see("stamina", "45s", 45, 0, 120_000))
        // 46 500 is 2 000 ms plus 44.5 s, half a second past the 44 s shown.
        assertEquals(46_500L, c.see("stamina", "44s", 44, 2_000, 120_000)!!.ends)
        // Later readings of 20 s and 9 m disagree with that end and give null.
        assertEquals(null, c.see("stamina", "20s", 20, 3_000, 120_000))
        assertEquals(null, c.see("stamina", "9m", 540, 4_000, 120_000))
    }
}
