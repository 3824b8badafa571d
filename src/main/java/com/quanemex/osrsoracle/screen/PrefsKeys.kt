/*
 * Adapts SharedPreferences to Keys, reading from a snapshot of all entries and writing each change
 * map through one editor committed by apply.
 */
package com.quanemex.osrsoracle.screen

import android.content.SharedPreferences

/**
 * [Keys] kept in [SharedPreferences]. A null value removes its key, whole numbers are stored as
 * longs, other numbers as floats and anything else as its string form.
 */
class PrefsKeys(private val store: SharedPreferences) : Keys {

    override fun get(key: String): Any? = store.all[key]

    override fun put(changes: Map<String, Any?>) {
        val editor = store.edit()
        // Int and Long both use putLong, so an Int put reads back as a Long, e.g. 3 as 3L.
        for ((key, value) in changes) when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int, is Long -> editor.putLong(key, value.toLong())
            is Number -> editor.putFloat(key, value.toFloat())
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
