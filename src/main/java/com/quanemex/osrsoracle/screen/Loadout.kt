package com.quanemex.osrsoracle.screen

import android.content.Context
import java.io.File

/** Reads the equipment and the inventory off the last frame. Completed by the equipment and inventory issue. */
object Loadout {
    fun saveFrame(context: Context, deadline: Long): File? = null

    fun read(context: Context): Map<String, Any?> = mapOf("error" to "Not read yet")

    fun readInventory(context: Context): Map<String, Any?> = mapOf("error" to "Not read yet")
}
