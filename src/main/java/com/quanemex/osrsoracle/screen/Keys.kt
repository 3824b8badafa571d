/*
 * The key-value store that the chat log and its actions read and write. Implementations supply
 * get and put; the typed reads are built on get.
 */
package com.quanemex.osrsoracle.screen

interface Keys {
    fun get(key: String): Any?

    /** Writes every change at once; a null value removes its key. */
    fun put(changes: Map<String, Any?>)

    fun string(key: String): String? = get(key) as? String

    /** Any stored number as a long, or null. */
    fun long(key: String): Long? = (get(key) as? Number)?.toLong()

    fun bool(key: String, default: Boolean): Boolean = get(key) as? Boolean ?: default
}
