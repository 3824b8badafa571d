/*
 * Resolves an icon name to a cropped Icon by trying an in-memory map, then a disk cache file, then
 * a download from the wiki. Only non-null crops enter memory.
 */
package com.quanemex.osrsoracle.screen

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches icons from the OSRS Wiki by name, caching them on disk and in memory.
 *
 * Only successes are kept, so a name that fails is fetched again next time.
 */
class WikiIcons(context: Context) : IconSource {
    private val dir = File(context.cacheDir, "inv_icons").apply { mkdirs() }
    private val memory = ConcurrentHashMap<String, Icon>()

    /** The cropped icon for [name], from memory, disk or the wiki, or null if none could be had. */
    override fun icon(name: String): Icon? {
        memory[name]?.let { return it }
        // Characters other than letters, digits and ._()- become underscores, so distinct names
        // can share one cache file.
        val slug = name.replace(Regex("[^A-Za-z0-9._()-]"), "_")
        val file = File(dir, slug)
        // Downloaded bytes are saved to disk before decoding, so later calls read the file instead
        // of the network.
        val bytes = when {
            file.exists() -> file.readBytes()
            else -> download(name)?.also { file.writeBytes(it) } ?: return null
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val argb = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val icon = Icon.cropped(bitmap.width, bitmap.height, argb)
        // The pixels were already copied out, so the bitmap can be freed before returning.
        bitmap.recycle()
        return icon?.also { memory[name] = it }
    }

    private fun download(name: String): ByteArray? {
        // Spaces become underscores before percent-encoding, e.g. "Abyssal whip.png" gives
        // "Abyssal_whip.png".
        val slug = URLEncoder.encode(name.replace(' ', '_'), "UTF-8").replace("+", "%20")
        val connection = URL("https://oldschool.runescape.wiki/images/$slug").openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        return try {
            // Any status other than 200 gives null, and the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val USER_AGENT = "OSRS Oracle (personal app; contact contact@mail.example)"
    }
}
