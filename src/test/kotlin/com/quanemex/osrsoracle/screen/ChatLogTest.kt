/*
 * Tests the chat log under Robolectric. ChatLog appends ChatLine readings to a JSON-lines file and
 * keeps counters in a PrefsKeys view of shared preferences. A second ChatLog on the same file
 * reads the entries back with query. The tests cover the file round trip, how lines are aligned
 * across overlapping ticks, a Sessions summary built from logged entries, how numbers stored as
 * Int read back, and the Json helper.
 */
package com.quanemex.osrsoracle.screen

import org.robolectric.RuntimeEnvironment
import com.quanemex.osrsoracle.Prefs
import com.quanemex.osrsoracle.Sessions
import org.json.JSONArray
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatLogTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val keys = PrefsKeys(context.getSharedPreferences("test", Context.MODE_PRIVATE))

    /**
     * Builds a one-span white ChatLine with a 10x10 box. The body defaults to the whole text, and
     * the minute defaults to 600.
     */
    private fun line(text: String, minute: Int? = 600, sender: String? = null, body: String = text) =
        ChatLine(text, 0.0, minute, sender, null, body, "white", listOf(ChatSpan(text, "white", 0xFFFFFF)), Box(0, 0, 10, 10))

    @Test
    fun entryRoundTripsThroughTheLogFile() {
        val file = File(context.filesDir, "log.jsonl")
        // The line is written with no minute and stamped at 1_000L. The reading ChatLog is a
        // separate instance, so everything it returns comes from the file.
        ChatLog(file, keys).see(listOf(line("Valuable drop: Rune bar (12,000 coins)", minute = null)), 1_000L)

        val back = ChatLog(file, keys).query()

        assertEquals(1, back.size)
        assertEquals("Valuable drop: Rune bar (12,000 coins)", back[0].text)
        assertEquals("drop", back[0].kind)
        assertEquals(1_000L, back[0].at)
        assertEquals(null, back[0].minute)
        // The span's text and colour come back, but its third value, written as 0xFFFFFF, reads
        // back as 0.
        assertEquals(listOf(ChatSpan("Valuable drop: Rune bar (12,000 coins)", "white", 0)), back[0].spans)
        // Seeing a drop also stores the item name, taken from the drop text, under
        // plugin.chat.lastDrop.
        assertEquals("Rune bar", keys.string("plugin.chat.lastDrop"))
    }

    @Test
    fun logsOnlyWhatIsNewAcrossOverlappingTicksAndReplacesAGrownLine() {
        val log = ChatLog(File(context.filesDir, "align.jsonl"), keys)
        val (a, b, c) = listOf("Welcome to the game.", "You light a fire.", "The fire catches.").map { line(it) }

        // The first tick logs all three lines. On the next tick b and c overlap what is already
        // logged, so only the one new line is returned.
        assertEquals(3, log.see(listOf(a, b, c), 1_000L).size)
        assertEquals(listOf("Zezima: buying rune"), log.see(listOf(b, c, line("Zezima: buying rune")), 2_000L).map { it.text })
        // Here c and "buying rune" overlap and "buying rune bars" is new, so the log grows from 4
        // to 5.
        log.see(listOf(c, line("Zezima: buying rune"), line("Zezima: buying rune bars")), 3_000L)
        assertEquals(5, log.size)
        // The last line grew on the next tick: its entry is replaced, nothing is added.
        assertEquals(0, log.see(listOf(line("Zezima: buying rune bars!")), 4_000L).size)
        assertEquals(5, log.size)
        // query lists the newest entry first: the grown line, then the earlier "buying rune".
        assertEquals(listOf("Zezima: buying rune bars!", "Zezima: buying rune"), log.query().take(2).map { it.text })
    }

    @Test
    fun sessionSummaryCountsDropsKillsAndLevelsFromTheLog() {
        freshChatLog()
        val prefs = Prefs(context)
        prefs.store.edit().putBoolean("plugin.summary.on", true).commit()
        // Sessions reads time from this lambda, so moving now forward stands in for a running
        // clock. The session starts here, the lines are logged a minute later, and it ends three
        // minutes in.
        var now = 1_797_000_000_000L
        val sessions = Sessions(context, prefs) { now }
        sessions.tick(true)
        now += 60_000
        ChatLog.of(context).see(listOf(
            line("Valuable drop: Rune bar (12,000 coins)", minute = null),
            line("Your Zulrah kill count is: 57.", minute = null),
            line("Congratulations, you've just advanced your Attack level. You are now level 70.", minute = null),
        ), now)
        now += 120_000
        // Ending the session writes its summary to the JSON array under plugin.summary.history.
        sessions.tick(false)

        val summary = JSONArray(prefs.store.getString("plugin.summary.history", "[]")).getJSONObject(0)
        assertEquals(1, summary.getInt("dropCount"))
        assertEquals(12_000L, summary.getLong("gp"))
        // One kill was seen this session, and the kill count it reports is 57.
        assertEquals("Zulrah 1 57", summary.getJSONArray("kills").getJSONObject(0).let { "${it["boss"]} ${it["kills"]} ${it["kc"]}" })
        assertEquals("Attack 70", summary.getJSONArray("levels").getJSONObject(0).let { "${it["skill"]} ${it["level"]}" })
    }

    @Test
    fun numbersPutAsIntsReadBackAsLongs() {
        // Both values are stored as Int. After clear, seq reads one above 41, count reads 0, and
        // both come back as Long.
        keys.put(mapOf("plugin.chat.seq" to 41, "plugin.slayer.left" to 7))
        val log = ChatLog(File(context.filesDir, "seq.jsonl"), keys)
        log.clear()

        assertEquals(42L, keys.long("plugin.chat.seq"))
        assertEquals(7L, keys.long("plugin.slayer.left"))
        assertEquals(0L, keys.long("plugin.chat.count"))
    }

    @Test
    fun jsonKeepsNullsAndNesting() {
        // The written map holds a null value, a mixed list and a nested map, and all three must
        // survive a read.
        val text = Json.write(mapOf("a" to null, "b" to listOf(1, "x", true), "c" to mapOf("d" to 2.5)))

        assertEquals(mapOf("a" to null, "b" to listOf(1, "x", true), "c" to mapOf("d" to 2.5)), Json.read(text))
        // list gives null both for malformed text and for null input.
        assertEquals(null, Json.list("{not json"))
        assertEquals(null, Json.list(null))
    }
}
