/*
 * Supplies reference icons by name; a lookup may return null or throw IOException.
 */
package com.quanemex.osrsoracle.screen

import java.io.IOException

/**
 * Where the reference icons come from at match time, looked up by name.
 */
fun interface IconSource {
    @Throws(IOException::class)
    fun icon(name: String): Icon?
}
