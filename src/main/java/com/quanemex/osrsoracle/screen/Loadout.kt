/*
 * The equipment and the inventory read off the frame that Capture read last, with the panels its
 * finders found there, and that frame saved as a picture for tuning.
 */
package com.quanemex.osrsoracle.screen

import android.content.Context
import android.graphics.Bitmap
import java.io.File

object Loadout {
    /** How many times, 50 ms apart, saveFrame looks for a frame taken late enough. */
    private const val WAIT_TRIES = 40

    private var equipment: ItemSigs? = null
    private var inventory: InvSigs? = null
    private var icons: WikiIcons? = null

    @Synchronized
    private fun equipment(context: Context) = equipment
        ?: context.assets.open("signatures/equipment.osg").use { ItemSigs.read(it) }.also { equipment = it }

    @Synchronized
    private fun inventory(context: Context) = inventory
        ?: context.assets.open("signatures/inventory.osi").use { InvSigs.read(it) }.also { inventory = it }

    @Synchronized
    private fun icons(context: Context) = icons ?: WikiIcons(context.applicationContext).also { icons = it }

    /** Waits a short while at most for a frame taken at or after [deadline] (uptime millis), saves
     *  it as a picture under the app's files and returns the file; null when there is none. */
    fun saveFrame(context: Context, deadline: Long): File? {
        var seen = Capture.latest
        var tries = 0
        while ((seen == null || seen.at < deadline) && tries++ < WAIT_TRIES) {
            Thread.sleep(50)
            seen = Capture.latest
        }
        if (seen == null || seen.at < deadline) return null
        val f = seen.frame
        val bitmap = Bitmap.createBitmap(f.pixels, f.width, f.height, Bitmap.Config.ARGB_8888)
        val file = File(File(context.filesDir, "frames").apply { mkdirs() }, "frame-${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        return file
    }

    /** The eleven equipment slots, or an error telling the player what to open. */
    fun read(context: Context): Map<String, Any?> {
        val seen = Capture.latest
        val found = seen?.equip
            ?: return mapOf("error" to "Open the equipment tab in the game, with screen reading on, to read what you wear.")
        return mapOf("slots" to EquipReader.read(seen.frame, found, equipment(context)).map { it.toMap() })
    }

    /** The 28 inventory slots, or an error telling the player what to open. */
    fun readInventory(context: Context): Map<String, Any?> {
        val seen = Capture.latest
        val found = seen?.inventory
            ?: return mapOf("error" to "Open the inventory tab in the game, with screen reading on, to read what you carry.")
        return mapOf("slots" to InventoryReader.read(seen.frame, found, inventory(context), icons(context)).map { it.toMap() })
    }
}
