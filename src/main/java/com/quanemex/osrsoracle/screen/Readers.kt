/*
 * Reads one frame in passes. Text detection yields words, and confident numbers are wrapped in
 * Look objects that measure colour shares around each. Those shares pick which number fills each
 * Facts field. A separate XP reader and a timer reader, the latter given the same confident
 * digits, fill the rest. Each pass is timed with System.nanoTime and summarised into the shared
 * stages string, which every read overwrites.
 */
package com.quanemex.osrsoracle.screen

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Turns a frame into the [Facts] it shows, from the numbers found on it and the colours around them.
 * [stages] records how long each pass of the last read took.
 */
object Readers {

    /** How long each pass of the last read took, in milliseconds. */
    var stages = ""

    /**
     * The passes run in a fixed order because each timestamp closes the previous pass, and the
     * timers pass reuses digits rather than finding words again.
     */
    fun read(frame: Frame): Facts {
        val start = System.nanoTime()
        val words = TextFinder(frame).words()
        val wordsTime = System.nanoTime()
        // Only confidently read numbers are considered at all.
        val digits = words.filter { it.isNumber && it.error < 0.2 }
        // Each Look samples five regions of the frame when built, so this step's cost grows with
        // the number of confident numbers.
        val looks = digits.map { Look(frame, it) }

        // Orb-coloured, all digits and with almost nothing gold underneath.
        val orbs = looks.filter { it.orbColour && it.word.text.all(Char::isDigit) && it.below < 0.1 }

        // The number with the most red beside it.
        val hp = orbs.filter { it.red > 0.12 }.maxByOrNull { it.red }

        // Whether [other] sits below [hp] and within a reach that scales with its height.
        fun nearHp(hp: Look?, other: Look): Boolean =
            hp != null &&
                other.word.box.y0 > hp.word.box.y0 &&
                other.word.box.y0 < hp.word.box.y0 + hp.h * 16 &&
                abs(other.word.box.x0 - hp.word.box.x0) < hp.h * 7

        // Every other number, limited to those near the red one when there is one.
        val nearby = orbs.filter { it !== hp && (hp == null || nearHp(hp, it)) }
        // The purple, gold and cyan picks are made independently over nearby, so one number can
        // fill more than one field if its right-hand box passes several tests.
        val prayer = nearby
            .filter { it.purple > 0.15 }
            .maxByOrNull { it.purple }
        val run = nearby
            .filter { it.gold > 0.06 }
            .maxByOrNull { it.gold }
        val spec = nearby
            .filter { it.cyan > 0.12 }
            .maxByOrNull { it.cyan }
        // The number with the most gold underneath it, other than the gold-tinted one above.
        val coinsLook = looks.filter { it.below > 0.25 && it !== run }.maxByOrNull { it.below }
        // Its text, with a trailing K or M taken as thousands or millions.
        val coinsText = coinsLook?.word?.text
        // The unit stays null unless the text ends in K or M; e.g. "12K" gives unit 'K' and
        // coins 12 * 1000 = 12000, while "12" gives 12 and no unit.
        val coinsUnit = coinsText?.lastOrNull()
            ?.takeIf { it == 'K' || it == 'M' }
        // Text that is not a whole number once K and M are trimmed, such as "1.5K", leaves coins
        // null while coinsText still holds the raw text.
        val coins = coinsText?.trimEnd('K', 'M')?.toLongOrNull()?.let { number ->
            when (coinsUnit) {
                'K' -> number * 1000
                'M' -> number * 1_000_000
                else -> number
            }
        }
        val looksTime = System.nanoTime()
        val xp = XpReader.read(frame)
        val xpTime = System.nanoTime()
        val timers = TimerReader.read(frame, digits)
        val timersTime = System.nanoTime()
        // Nanosecond spans are divided down to whole milliseconds, truncating, so a pass under 1
        // ms shows as 0.
        stages = "words ${(wordsTime - start) / 1_000_000} looks " +
            "${(looksTime - wordsTime) / 1_000_000} xp " +
            "${(xpTime - looksTime) / 1_000_000} timers " +
            "${(timersTime - xpTime) / 1_000_000}"
        // Only the run and spec numbers are capped, becoming null above 100; the hp and prayer
        // numbers and shares pass through as measured.
        return Facts(
            hp?.number, hp?.share,
            prayer?.number, prayer?.share,
            run?.number?.takeIf { it <= 100 },
            spec?.number?.takeIf { it <= 100 },
            coins,
            coinsText,
            coinsUnit,
            xp,
            timers,
        )
    }

    /** The fraction of pixels in [box], sampling every second row and column, for which [test] holds on their RGB. */
    private fun share(frame: Frame, box: Box, test: (Int, Int, Int) -> Boolean): Double {
        var hit = 0
        var seen = 0
        // Bounds are clamped to the frame, so a box hanging off an edge samples only its visible
        // part, and one wholly outside leaves seen at 0 and the result 0.0.
        var y = box.y0.coerceAtLeast(0)
        while (y < box.y1.coerceAtMost(frame.height)) {
            var x = box.x0.coerceAtLeast(0)
            while (x < box.x1.coerceAtMost(frame.width)) {
                val pixel = frame.at(x, y)
                seen++
                if (test(frame.r(pixel), frame.g(pixel), frame.b(pixel))) hit++
                x += 2
            }
            // Stepping by two samples a quarter of the pixels; e.g. a 10 by 6 box checks 5 by 3 =
            // 15 pixels.
            y += 2
        }
        return if (seen == 0) 0.0 else hit.toDouble() / seen
    }

    /** Whether an RGB colour counts as gold. */
    fun gold(r: Int, g: Int, b: Int) = r > 160 && g in 101..<215 && b < 80 && r - g > 25

    /** A number found on the frame, with the colour shares measured around it. */
    private class Look(frame: Frame, val word: Word) {
        /**
         * The box height scales every offset below; e.g. h = 10 puts the below box from x0 - 2 to
         * x0 + 26 and from y1 to y1 + 22.
         */
        val h = word.box.height

        /**
         * Null for text that is not an Int, including K- or M-suffixed amounts and values beyond
         * Int range.
         */
        val number = word.text.toIntOrNull()

        /** Where the word's own colour sits between red (0) and green (1), by its red and green channels. */
        val share: Double get() {
            val r = (word.colour shr 16) and 0xFF
            val g = (word.colour shr 8) and 0xFF
            // A colour with no red and no green returns 0.0 before the division below could divide
            // by zero.
            if (r == 0 && g == 0) return 0.0

            // E.g. r 200, g 100 gives 0.5 * 100 / 200 = 0.25, and r 100, g 200 gives 1 - 0.25 =
            // 0.75; blue is ignored.
            return if (r >= g) 0.5 * g / r else 1.0 - 0.5 * r / g
        }

        /** Whether the word's colour is a bright red-to-yellow with little blue. */
        val orbColour: Boolean get() {
            val r = (word.colour shr 16) and 0xFF
            val g = (word.colour shr 8) and 0xFF
            val b = word.colour and 0xFF
            // E.g. (220, 180, 40) passes: blue 40 < 90, brightest 220 > 150, and 220 - 40 = 180 >
            // 120.
            return b < 90 && maxOf(r, g) > 150 && maxOf(r, g) - b > 120
        }

        /** The share of gold pixels in the area just below the word. */
        val below = Readers.share(frame, Box(
            word.box.x0 - (h * 0.2).roundToInt(), word.box.y1,
            word.box.x0 + (h * 2.6).roundToInt(), word.box.y1 + (h * 2.2).roundToInt(),
        ), Readers::gold)

        /** The area just to the right of the word, where the colour shares below are measured. */
        private val right = Box(
            word.box.x1 + (h * 0.4).roundToInt(), word.box.y0 - (h * 0.6).roundToInt(),
            word.box.x1 + (h * 2.6).roundToInt(), word.box.y1 + (h * 0.6).roundToInt(),
        )
        /**
         * The four right-hand shares are computed eagerly at construction over the same box, each
         * as a separate sampling pass.
         */
        val red = Readers.share(frame, right) { r, g, b -> r > 140 && g < 60 && b < 50 }

        /**
         * Every channel must stay under 150, so only dim purples count; e.g. (100, 60, 120)
         * qualifies since 120 > 60 + 15.
         */
        val purple = Readers.share(frame, right) { r, g, b -> b > g + 15 && r > g && b > 55 && maxOf(r, maxOf(g, b)) < 150 }

        val gold = Readers.share(frame, right, Readers::gold)

        /**
         * E.g. (40, 160, 200) counts as cyan: blue over 150, green over 100, red under 100.
         */
        val cyan = Readers.share(frame, right) { r, g, b -> b > 150 && g > 100 && r < 100 }
    }
}
