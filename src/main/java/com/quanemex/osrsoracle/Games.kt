/*
 * Maps the known game package ids to display names and reports, for each one, whether it is
 * installed. The state map sent to the panel carries that report, so the player sees names instead
 * of package ids.
 */
package com.quanemex.osrsoracle

import android.content.Context

/**
 * The games Oracle knows the name of, so the player can be asked in plain
 * terms rather than to find a package id.
 */
object Games {
    // Package id to display name.
    val all = linkedMapOf(
        "com.jagex.oldscape.android" to "Old School RuneScape",
        "com.jagex.runescape.android" to "RuneScape",
    )

    /**
     * Null is never a game; only the keys listed above count.
     */
    fun isGame(pkg: String?): Boolean = pkg != null && pkg in all

    fun installed(context: Context): List<Map<String, Any>> {
        val pm = context.packageManager
        // Insertion order is kept, and getPackageInfo throws for an absent package, which marks
        // that game as not installed.
        return all.map { (pkg, name) ->
            val present = runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
            mapOf("package" to pkg, "name" to name, "installed" to present)
        }
    }
}
