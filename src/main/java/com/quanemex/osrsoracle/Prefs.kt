/*
 * Wraps one private SharedPreferences file with typed, defaulted properties; every getter reads
 * the store afresh and every setter writes asynchronously with apply. look gathers the appearance
 * options and all plugin and screen keys into one map for the panel, and set writes any value by
 * its runtime type.
 */
package com.quanemex.osrsoracle

import android.content.Context
import android.content.SharedPreferences

/** Small persistent settings store. */
class Prefs(context: Context) {
    val store: SharedPreferences = context.getSharedPreferences("oracle", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never stored.
     */
    var overlay: Boolean
        get() = store.getBoolean("overlay", true)
        set(v) = store.edit().putBoolean("overlay", v).apply()

    /** Last bubble position, or -1 when none is stored. */
    var bubbleX: Int
        get() = store.getInt("bubbleX", -1)
        set(v) = store.edit().putInt("bubbleX", v).apply()
    var bubbleY: Int
        get() = store.getInt("bubbleY", -1)
        set(v) = store.edit().putInt("bubbleY", v).apply()

    val theme: String
        get() = store.getString("theme", "runescape")!!

    val uiScale: Float
        get() = store.getFloat("uiScale", 1f)

    /** The look options plus every plugin and screen store key, for the panel. */
    fun look(): Map<String, Any> {
        // Only keys starting with "plugin." or "screen." pass, whatever their value type.
        val all = store.all.filterKeys { it.startsWith("plugin.") || it.startsWith("screen.") }
        return mapOf(
            "theme" to theme, "uiScale" to uiScale.toDouble(),
            "textSize" to store.getString("textSize", "normal")!!,
            "density" to store.getString("density", "compact")!!,
            "rounding" to store.getString("rounding", "round")!!,
            "reduceMotion" to store.getBoolean("reduceMotion", false),
            "haptics" to store.getBoolean("haptics", true), "overlay" to overlay,
            "store" to all.filterValues { it != null }.mapValues { it.value!! },
        )
    }

    fun set(name: String, value: Any?) {
        val e = store.edit()
        when (value) {
            is Boolean -> e.putBoolean(name, value)
            // A whole number for a key this class reads with getInt or getFloat keeps that type.
            is Int, is Long -> when (name) {
                "bubbleX", "bubbleY" -> e.putInt(name, value.toInt())
                "uiScale" -> e.putFloat(name, value.toFloat())
                else -> e.putLong(name, value.toLong())
            }
            is Number -> e.putFloat(name, value.toFloat())
            is String -> e.putString(name, value)
            // Null deletes the key; a value of any other type writes nothing, though apply still
            // runs.
            null -> e.remove(name)
        }
        e.apply()
    }
}
