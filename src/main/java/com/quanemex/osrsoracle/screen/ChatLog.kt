/*
 * turns each tick's recognised chat lines into a deduplicated, timestamped, kinded log that is
 * kept in memory and mirrored to a jsonl file. see() lines up the new tick against the lines shown
 * last tick, logs only what is new, adds oracle entries from ChatActions and saves. query() and
 * clear() serve the chat tab. Every public call is synchronized and loads the file lazily first.
 * Each save or clear publishes a count, last drop, last time and bumped sequence through Keys.
 */
package com.quanemex.osrsoracle.screen

import android.content.Context
import com.quanemex.osrsoracle.Reminders
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// the game's chat: every line we read, deduplicated, timestamped and kinded,
// kept as jsonl in app-private storage.
class ChatLog(
    private val file: File,
    private val keys: Keys,
    private val actions: ChatActions? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // oldest first; once loaded it holds what the file holds plus anything not yet written.
    private val entries = mutableListOf<ChatEntry>()
    private var loaded = false
    // set when the file must be rewritten whole (trim or in-place rewrite) rather than appended
    // to; save clears it.
    private var dirty = false
    // last tick's kept lines, each paired with the entry it was logged as or matched to; this is
    // what the next tick aligns against.
    private var shown: List<Pair<ChatLine, ChatEntry?>> = listOf()

    val size: Int
        @Synchronized get() {
            load()
            return entries.size
        }

    /// one tick's lines become the entries that are new since the last tick.
    /// the longest run of leading lines that matches the tail of what was
    /// shown last time is already logged; everything after it is new.
    @Synchronized
    fun see(lines: List<ChatLine>, now: Long = clock()): List<ChatEntry> {
        load()
        // blank lines and lines with misfit above .3 are dropped before alignment, so they are
        // never logged.
        val views = lines.filter { it.text.isNotBlank() && it.misfit <= .3 }
        val old = shown
        var tail = min(views.size, old.size)
        // shrink tail until the first tail views equal the last tail old lines; e.g. old [A,B,C],
        // views [B,C,D]: tail 3 fails on B≠A, tail 2 matches B,C, so only D is new.
        while (tail > 0 && !(0 until tail).all { i -> same(views[i], old[old.size - tail + i].first) }) tail--

        val fresh = ArrayList<Pair<ChatLine, ChatEntry?>>()
        val added = ArrayList<ChatEntry>()
        views.forEachIndexed { i, line ->
            if (i < tail) {
                // a line that has grown since it was logged replaces its entry
                val previous = old[old.size - tail + i].second
                // only a strict extension counts, so a line that was cut short on an earlier read
                // is completed rather than logged twice.
                if (previous != null && line.text.length > previous.text.length &&
                    line.text.startsWith(previous.text)
                ) {
                    // if the earlier entry has been trimmed from entries (-1), the pairing is kept
                    // and nothing is rewritten.
                    val at = entries.lastIndexOf(previous)
                    if (at >= 0) {
                        val entry = entryOf(line, now)
                        entries[at] = entry
                        dirty = true // a rewrite bypasses the append-only path (save)
                        fresh.add(line to entry)
                    } else fresh.add(line to previous)
                } else fresh.add(line to previous)
            } else {
                // with nothing aligned, a recent entry of the same minute and
                // a close text is taken as the same line
                val seen = if (tail == 0) {
                    // looks back only over the newest 300 entries, to bound the cost per line.
                    entries.subList(max(0, entries.size - 300), entries.size)
                        .lastOrNull { it.minute == line.minute && close(it.text, line.text) }
                } else null
                if (seen != null) fresh.add(line to seen)
                else {
                    val entry = entryOf(line, now)
                    entries.add(entry)
                    added.add(entry)
                    fresh.add(line to entry)
                }
            }
        }
        // updated even when nothing was added, so the next tick aligns against this one.
        shown = fresh
        // a grown-line rewrite leaves dirty set, so it still reaches save below even with no
        // additions.
        if (added.isEmpty() && !dirty) return added

        // one oracle entry per action the store returns for a new entry
        val oracle = added.flatMap { e ->
            actions?.on(e).orEmpty().map { kind ->
                ChatEntry(e.at, e.minute, kind, channel = null, sender = null, body = kind, colour = "white", kind = "oracle")
            }
        }
        entries.addAll(oracle)
        // oracle entries are saved and returned after the entries that caused them.
        save(added + oracle)
        return added + oracle
    }

    /// filtered view, newest first, for the chat tab.
    @Synchronized
    fun query(query: String = "", kinds: Set<String> = emptySet(), limit: Int = 500): List<ChatEntry> {
        load()
        // matching is case-insensitive and ignores surrounding spaces; an empty query matches all.
        val q = query.trim().lowercase()
        val found = ArrayList<ChatEntry>()
        for (i in entries.indices.reversed()) {
            val e = entries[i]
            if (kinds.isNotEmpty() && e.kind !in kinds) continue
            // search the whole entry text, not just the body
            if (q.isNotEmpty() && !e.text.lowercase().contains(q)) continue
            found.add(e)
            // stops at limit, so the newest limit matches are returned.
            if (found.size >= limit) break
        }
        return found
    }

    /// wipe the log.
    @Synchronized
    fun clear() {
        entries.clear()
        // the lines on screen stay lined up, paired with no entry, so they are not logged again.
        shown = shown.map { it.first to null }
        // marks the log as loaded so a later call does not read the file again.
        loaded = true
        file.delete()
        // publishes a zero count to Keys straight away.
        summary()
    }

    // with a read minute the time comes from atMinute; otherwise the tick time is used.
    private fun entryOf(l: ChatLine, now: Long): ChatEntry = ChatEntry(
        at = l.minute?.let { atMinute(it, now) } ?: now,
        minute = l.minute,
        text = l.text,
        sender = l.sender,
        channel = l.channel,
        body = l.body,
        colour = l.colour,
        kind = ChatKinds.of(l.channel, l.sender, l.body),
        spans = l.spans,
    )

    // same minute, and either a close text or one long text extending the other
    private fun same(a: ChatLine, b: ChatLine): Boolean =
        a.minute == b.minute &&
            (close(a.text, b.text) ||
                (min(a.text.length, b.text.length) >= 12 &&
                    (a.text.startsWith(b.text) || b.text.startsWith(a.text))))

    /// the same digits and an edit distance within one per twenty-five characters.
    private fun close(a: String, b: String): Boolean {
        if (a == b) return true
        // a length gap over two already exceeds what the tolerance below allows for short lines.
        if (abs(a.length - b.length) > 2) return false
        fun digits(text: String) = text.filter { it.isDigit() }
        if (digits(a) != digits(b)) return false
        // tolerance is max(1, shorter length / 25): one edit under fifty characters, two at fifty
        // to seventy-four.
        return ChatLines.distance(a, b) <= max(1, min(a.length, b.length) / 25)
    }

    private fun load() {
        if (loaded) return
        loaded = true
        if (!file.exists()) return
        runCatching {
            // a line that does not parse to a map is skipped; an exception stops the read and
            // keeps what was read before it.
            file.forEachLine { ln -> (Json.read(ln) as? Map<*, *>)?.let { ChatEntry.from(it) }?.let { entries.add(it) } }
        }
        // keep only the newest KEEP entries
        if (entries.size > KEEP) {
            entries.subList(0, entries.size - KEEP).clear()
            // forces the next save to rewrite the trimmed file.
            dirty = true
        }
    }

    private fun save(added: List<ChatEntry>) {
        // trimming waits for 500 extra entries, then cuts back to KEEP, so the full rewrite
        // happens about once every 500 entries rather than every tick.
        if (entries.size > KEEP + 500) {
            entries.subList(0, entries.size - KEEP).clear()
            dirty = true
        }
        // append only the added entries, unless the log was trimmed or rewritten
        runCatching {
            file.parentFile?.mkdirs()
            // errors are swallowed, and dirty is cleared even if the write failed.
            if (dirty) file.writeText(entries.joinToString("") { Json.write(it.toMap()) + "\n" })
            else file.appendText(added.joinToString("") { Json.write(it.toMap()) + "\n" })
        }
        dirty = false
        summary()
    }

    private fun summary() {
        val lastDrop = entries.lastOrNull { it.kind == "drop" }
        // seq grows on every call, so a reader can tell an update happened even when the count is
        // unchanged.
        keys.put(mapOf(
            "plugin.chat.count" to entries.size.toLong(),
            "plugin.chat.lastDrop" to lastDrop?.let { ChatDrops.item(it.body) },
            "plugin.chat.lastAt" to entries.lastOrNull()?.at,
            "plugin.chat.seq" to (keys.long("plugin.chat.seq") ?: 0L) + 1,
        ))
    }

    companion object {
        const val KEEP = 5_000

        /// a minute of the day (0–1439, UTC) → an epoch timestamp near [now].
        fun atMinute(minute: Int, now: Long): Long {
            val zone = TimeZone.getTimeZone("UTC")
            var candidate = Calendar.getInstance(zone).apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, minute / 60)
                set(Calendar.MINUTE, minute % 60)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // a minute more than a minute ahead of now is taken as yesterday; e.g. now 00:00:20,
            // minute 1439 gives yesterday 23:59:00.
            if (candidate > now + 60_000) candidate -= 24 * 60 * 60 * 1000L
            // within the minute we read it, call it now; otherwise centre it on
            // the minute rather than claiming we knew its seconds.
            val away = now - candidate
            // e.g. now 12:05:40 with minute 725 gives away 40s, so now is returned; the 23:59 case
            // above is 80s away and becomes 23:59:30.
            return if (away in 0 until 60_000) now else candidate + 30_000
        }

        @Volatile private var shared: ChatLog? = null

        /// the running app's chat log.
        fun of(context: Context): ChatLog = shared ?: synchronized(this) { shared ?: run {
            // built once per process: the second null check inside the lock stops two threads both
            // building it.
            val keys = PrefsKeys(context.getSharedPreferences("oracle", Context.MODE_PRIVATE))
            val app = context.applicationContext
            // ChatActions data is read as UTF-8 text from the app's flutter_assets folder.
            val assets = ChatData.loader { name ->
                app.assets.open("flutter_assets/$name").use { it.readBytes().toString(Charsets.UTF_8) }
            }
            val remind = { id: String, at: Long, title: String, body: String ->
                Reminders.set(app, id, at, title, body, 0L)
            }
            val act = ChatActions(keys, assets, remind)
            ChatLog(File(app.filesDir, "chat_log.jsonl"), keys, act).also { shared = it }
        } }
    }
}
