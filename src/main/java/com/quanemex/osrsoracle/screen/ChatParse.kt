/*
 * splits one chat line into a channel slot, a speaker and the body. It peels an optional bracketed
 * tag, then tries the From/To private form on the text alone, then the plain name-colon form. A
 * plain name-colon line with no tag is accepted as a speaker only when the name's span colour
 * differs from the message's, as found by colourAt.
 */
package com.quanemex.osrsoracle.screen

// the shared chat parser: splits a chat line into its channel tag, its speaker
// and its body.
//
// the start of every line wears its author — a name then a colon, a channel in
// square brackets, a direction word. the colour only decides whether a
// colon-name line really is a speaker.
object ChatParse {
    // a line that opens with [xxx] carries its channel label.
    private val channelAt = Regex("^\\[([^\\]]{1,24})] ")

    // the private wording: "From" or "To", then a name, then a colon.
    private val privateAt = Regex("^(From|To) ([A-Za-z0-9 _-]{1,12}): ")

    // the public form: a plain name, then a colon, then the message.
    private val speakerAt = Regex("^([A-Za-z0-9 _-]{1,12}): ")

    /** Split out the channel tag, then any speaker, leaving the body. */
    fun split(text: String, spans: List<ChatSpan>): Triple<String?, String?, String> {
        // channel tag first
        val channel = channelAt.find(text)
        // the regex takes the closing bracket and one space, so rest starts at the next character.
        val rest = if (channel != null) text.substring(channel.range.last + 1) else text

        // the private grammar gives direction, peer and message on the text alone
        privateAt.find(rest)?.let { priv ->
            val direction = priv.groupValues[1]
            val peer = priv.groupValues[2].trim()
            val message = rest.substring(priv.range.last + 1)
            // here the direction word fills the first slot and the bracketed tag is not returned.
            return Triple(direction, peer, message)
        }
        val pub = speakerAt.find(rest)
            ?: return Triple(channel?.groupValues?.get(1), null, rest)
        val name = pub.groupValues[1].trim()
        val message = rest.substring(pub.range.last + 1)
        // without a channel, a name coloured like its message is not a speaker
        val nameAt = text.indexOf(name, text.length - rest.length)
        val nameColour = colourAt(text, spans, nameAt)
        val msgColour = colourAt(text, spans, text.length - message.length)
        // with no spans both colours are null, so an untagged line never gets a speaker.
        if (channel == null && nameColour == msgColour) return Triple(null, null, rest)
        return Triple(channel?.groupValues?.get(1), name, message)
    }

    /** The colour of the span that contains character [at] of [s]. */
    private fun colourAt(s: String, spans: List<ChatSpan>, at: Int): String? {
        // walks the spans adding up their lengths until one covers the index.
        var pos = 0
        for (sp in spans) {
            if (at < pos + sp.text.length) return sp.colour
            pos += sp.text.length
        }
        // an index past the last span takes the last colour; no spans give null.
        return spans.lastOrNull()?.colour
    }

}
