/*
 * JSON text to plain Kotlin values and back, on org.json: objects become maps, arrays lists, and
 * JSON null is null.
 */
package com.quanemex.osrsoracle.screen

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object Json {
    /** Maps, lists, strings, numbers, booleans and null; throws on text that is not JSON. */
    fun read(text: String): Any? = plain(JSONTokener(text).nextValue())

    /** The JSON text of [value]; a map's null values are written as null. */
    fun write(value: Any?): String = when (val v = json(value)) {
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }

    /** The list in [text], or null for null or unreadable text. */
    fun list(text: String?): List<Any?>? =
        text?.let { runCatching { read(it) as? List<Any?> }.getOrNull() }

    private fun plain(v: Any?): Any? = when (v) {
        JSONObject.NULL, null -> null
        is JSONObject -> v.keys().asSequence().associateWithTo(LinkedHashMap<String, Any?>()) { plain(v.get(it)) }
        is JSONArray -> List(v.length()) { plain(v.get(it)) }
        else -> v
    }

    private fun json(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { for ((k, x) in v) put(k.toString(), json(x)) }
        is Iterable<*> -> JSONArray().apply { for (x in v) put(json(x)) }
        else -> v
    }
}
