/*
 * Holds one captured chat message and converts it to and from a short-keyed map for storage. toMap
 * flattens spans into two-element lists, and from reverses that. A round trip keeps every field
 * except each span's third argument, which from always sets to 0.
 */
package com.quanemex.osrsoracle.screen

/** One captured game-chat message — [at] = capture time; [minute] = in-game minute, or null;
 *  [text] = the line as shown; [sender] = who spoke, null for system lines; [channel] = the
 *  channel prefix as shown; [body] = the message body; [colour] = the chat-colour name;
 *  [kind] = the message kind; [spans] = one `[text, colour]` pair per colour run. */
data class ChatEntry(
  val at: Long,
  val minute: Int?,
  val text: String,
  val sender: String?,
  val channel: String?,
  val body: String,
  val colour: String,
  val kind: String,
  val spans: List<ChatSpan> = emptyList(),
) {
  fun toMap(): Map<String, Any?> = mapOf(
    "at" to at,
    "m" to minute,
    "text" to text,
    "sender" to sender,
    "ch" to channel,
    "body" to body,
    "col" to colour,
    "kind" to kind,
    "spans" to spans.map { listOf(it.text, it.colour) },
  )

  companion object {
    /** Rebuild an entry from its [toMap] form; body falls back to text, colour to "white", kind to
     *  "game" and spans to empty. Null when a required field is missing or mistyped. */
    fun from(m: Map<*, *>): ChatEntry? = runCatching {
      ChatEntry(
        at = (m["at"] as Number).toLong(),
        minute = (m["m"] as? Number)?.toInt(),
        text = m["text"] as String,
        sender = m["sender"] as? String,
        channel = m["ch"] as? String,
        body = m["body"] as? String ?: m["text"] as String,
        colour = m["col"] as? String ?: "white",
        kind = m["kind"] as? String ?: "game",
        spans = (m["spans"] as? List<*>)?.mapNotNull { s ->
          (s as? List<*>)?.let { ChatSpan(it[0] as String, it[1] as String, 0) }
        } ?: emptyList(),
      )
    }.getOrNull()
  }
}
