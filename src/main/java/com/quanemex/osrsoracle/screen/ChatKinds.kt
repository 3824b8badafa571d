/*
 * Names the kind of a chat line from its channel, sender and body. Server lines (no channel, no
 * sender) are told apart by their wording; player lines by their channel.
 */
package com.quanemex.osrsoracle.screen

import com.quanemex.osrsoracle.Sessions

object ChatKinds {
    private val slayer = Regex("""^You're assigned to kill |^You have completed your task|^You've completed (?:at least )?[\d,]+ (?:Wilderness )?tasks?|superior foe has appeared""")
    private val farming = Regex("""^You plant """)
    private val quest = Regex("""you've completed a quest: |^You have completed (?:the )?.+ [Qq]uest[.!]?$""")

    fun of(channel: String?, sender: String?, body: String): String {
        if (channel == null && sender == null) return when {
            ChatDrops.item(body) != null -> "drop"
            Sessions.KC.containsMatchIn(body) -> "killcount"
            Sessions.LEVEL.containsMatchIn(body) -> "levelup"
            slayer.containsMatchIn(body) -> "slayer"
            farming.containsMatchIn(body) -> "farming"
            quest.containsMatchIn(body) -> "quest"
            else -> "game"
        }
        return when (channel) {
            "From", "To" -> "private"
            null -> "public"
            else -> channel.lowercase()
        }
    }
}
