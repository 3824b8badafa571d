package com.quanemex.osrsoracle.screen

import org.robolectric.RuntimeEnvironment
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

    private fun line(text: String, minute: Int? = 600, sender: String? = null, body: String = text) =
        ChatLine(text, 0.0, minute, sender, null, body, "white", listOf(ChatSpan(text, "white", 0xFFFFFF)), Box(0, 0, 10, 10))

    @Test
    fun entryRoundTripsThroughTheLogFile() {
        val file = File(context.filesDir, "log.jsonl")
        ChatLog(file, keys).see(listOf(line("Valuable drop: Rune bar (12,000 coins)", minute = null)), 1_000L)

        val back = ChatLog(file, keys).query()

        assertEquals(1, back.size)
        assertEquals("Valuable drop: Rune bar (12,000 coins)", back[0].text)
        assertEquals("drop", back[0].kind)
        assertEquals(1_000L, back[0].at)
        assertEquals(null, back[0].minute)
        assertEquals(listOf(ChatSpan("Valuable drop: Rune bar (12,000 coins)", "white", 0)), back[0].spans)
        assertEquals("Rune bar", keys.string("plugin.chat.lastDrop"))
    }

    @Test
    fun numbersPutAsIntsReadBackAsLongs() {
        keys.put(mapOf("plugin.chat.seq" to 41, "plugin.slayer.left" to 7))
        val log = ChatLog(File(context.filesDir, "seq.jsonl"), keys)
        log.clear()

        assertEquals(42L, keys.long("plugin.chat.seq"))
        assertEquals(7L, keys.long_("plugin.slayer.left"))
        assertEquals(0L, keys.long("plugin.chat.count"))
    }

    @Test
    fun jsonKeepsNullsAndNesting() {
        val text = Json.write(mapOf("a" to null, "b" to listOf(1, "x", true), "c" to mapOf("d" to 2.5)))

        assertEquals(mapOf("a" to null, "b" to listOf(1, "x", true), "c" to mapOf("d" to 2.5)), Json.read(text))
        assertEquals(null, Json.list("{not json"))
        assertEquals(null, Json.list(null))
    }
}
