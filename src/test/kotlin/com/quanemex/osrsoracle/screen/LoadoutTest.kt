/*
 * Robolectric tests with native graphics for reading worn equipment and the inventory from drawn
 * screens. Painter draws the panels using placeholder sprites from stubs/items/sprites at K = 1.5.
 * The finders locate the equipment panel or the lit inventory tab, and the readers match each
 * slot's pixels against signature tables shipped in assets. The door's equip.read, inventory.read
 * and screen.saveFrame calls join these steps after start, with see supplying each frame.
 */
package com.quanemex.osrsoracle.screen

import android.graphics.BitmapFactory
import com.quanemex.osrsoracle.Watcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A placeholder sprite's 32 by 32 pixels. */
fun sprite(name: String): IntArray {
    // The path is relative to the working directory, and readBytes throws if the sprite file is
    // absent.
    val bytes = File("stubs/items/sprites/$name.png").readBytes()
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    // Copies the top-left 32x32 pixels, row stride 32, as ARGB ints.
    return IntArray(32 * 32).also { bitmap.getPixels(it, 0, 32, 0, 0, 32, 32) }
}

/** The game at 1.5 screen pixels a game pixel. */
const val K = 1.5

/**
 * Places the head tile at (930, 322) on a 1148x755 screen. The worn map's keys are EquipLayout
 * slot indexes: 0 head, 2 neck, 4 weapon, 5 body, 7 legs.
 */
fun equipmentScreen() = Painter(1148, 755).apply {
    equipment(930.0, 322.0, K, mapOf(0 to sprite("Rune_full_helm"), 2 to sprite("Amulet_of_glory"),
        4 to sprite("Abyssal_whip"), 5 to sprite("Rune_platebody"), 7 to sprite("Rune_platelegs")))
}

fun inventoryScreen() = Painter(1148, 755).apply {
    // Slot 2 holds coins with the stack text "25K". The other items have no count.
    inventory(680, 150, K, mapOf(0 to (sprite("Shark") to null), 1 to (sprite("Lobster") to null),
        2 to (sprite("Coins") to "25K"), 5 to (sprite("Prayer_potion(4)") to null)))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1148dp-h755dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoadoutTest : ScreenTest() {
    /** The wiki's icons, as a run here has them: the placeholder sprites in the disk cache. */
    private fun cacheIcons() {
        // Copies every placeholder sprite into cacheDir/inv_icons, overwriting earlier copies.
        val dir = File(app.cacheDir, "inv_icons").apply { mkdirs() }
        File("stubs/items/sprites").listFiles()!!.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun slots(answer: Any?) = (answer as Map<String, Any?>)["slots"] as List<Map<String, Any?>>

    @Test
    fun readsEquipmentInventoryAndSavesFramesThroughTheDoor() {
        val door = door()
        cacheIcons()
        // The setups plugin is switched on and the game marked as in front before start.
        store.edit().putBoolean("plugin.setups.on", true).apply()
        Watcher.gameInFront = true
        start(door)

        see(equipmentScreen())
        val worn = slots(door.call("equip.read"))
        assertEquals(EquipLayout.names, worn.map { it["slot"] })
        assertEquals(listOf("Rune full helm", null, "Amulet of glory", null, "Abyssal whip", "Rune platebody", null,
            "Rune platelegs", null, null, null), worn.map { it["name"] })
        assertTrue(worn.all { it["sure"] == true })
        // The weapon slot carries the whip's id from the equipment table.
        assertEquals(4151, worn[4]["id"])
        // With only the equipment panel on screen, the inventory read answers with an error naming
        // the inventory.
        assertTrue((door.call("inventory.read") as Map<*, *>)["error"].toString().contains("inventory"))

        // saveFrame returns the saved PNG's path. The notice ends with that file's name.
        val path = door.call("screen.saveFrame") as String
        val png = File(path).readBytes()
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
        assertTrue(store.getString("plugin.setups.notice", "")!!.endsWith("Saved ${File(path).name} for tuning"))

        see(inventoryScreen())
        val carried = slots(door.call("inventory.read"))
        assertEquals(28, carried.size)
        assertEquals(listOf("Shark", "Lobster", "Coins", null, null, "Prayer potion(4)"), carried.take(6).map { it["name"] })
        // "25K" reads as 25_000. An item drawn with no count has a null qty.
        assertEquals(25_000L, carried[2]["qty"])
        assertEquals(null, carried[0]["qty"])
        // 28 slots with 4 filled leave 24 empty.
        assertEquals(24, carried.count { it["empty"] == true })
        assertTrue((door.call("equip.read") as Map<*, *>)["error"].toString().contains("equipment"))

        // On a blank screen both reads answer with an error.
        see(Painter(1148, 755))
        assertTrue((door.call("equip.read") as Map<*, *>).containsKey("error"))
        assertTrue((door.call("inventory.read") as Map<*, *>).containsKey("error"))
    }

    @Test
    fun noFrameToSaveWithoutScreenReading() {
        // A door that was never started has no frame, so saveFrame returns null and leaves a
        // notice.
        assertNull(door().call("screen.saveFrame"))
        assertTrue(store.getString("plugin.setups.notice", "")!!.endsWith("No frame to save: open the game with screen reading on"))
    }

    /**
     * The equipment table is read by ItemSigs and the inventory table by InvSigs. Each reader
     * takes an asset stream that is closed after use.
     */
    private fun equipmentTable() = app.assets.open("signatures/equipment.osg").use { ItemSigs.read(it) }
    private fun inventoryTable() = app.assets.open("signatures/inventory.osi").use { InvSigs.read(it) }

    @Test
    fun shippedTablesRead() {
        val equipment = equipmentTable()
        // 11 sprites, one for each equipment slot's entry.
        assertEquals(11, equipment.sprites.size)
        assertEquals(SigItem(4151, 4, "weapon", "Abyssal whip", "Abyssal_whip.png"), equipment.items[4])
        assertEquals(listOf("Shark", "Lobster", "Coins", "Prayer potion(4)", "Rune arrow", "Abyssal whip"),
            inventoryTable().byPicture.map { it.name })
        // ItemSigs refuses the inventory table's format with this message.
        val wrong = runCatching { app.assets.open("signatures/inventory.osi").use { ItemSigs.read(it) } }
        assertEquals("not an item signature table", wrong.exceptionOrNull()?.message)
    }

    @Test
    fun equipFinderFindsThePanelThenRefinesItWhereItMoved() {
        // The same finder is used twice. The second find refines from the earlier spot, and stages
        // records it as "equip again".
        val finder = EquipFinder()
        val found = finder.find(equipmentScreen().frame(), K)!!
        // The first find has to land within a pixel of where the panel was drawn.
        assertEquals(930.0, found.hx, 1.0)
        assertEquals(322.0, found.hy, 1.0)
        assertTrue(found.seen >= EquipLayout.need)

        val moved = Painter(1148, 755).apply { equipment(931.0, 323.0, K, emptyMap()) }
        val again = finder.find(moved.frame(), K)!!
        assertTrue(finder.stages.startsWith("equip again"))
        assertEquals(931.0 to 323.0, again.hx to again.hy)
        // A fresh finder on a blank screen finds nothing.
        assertNull(EquipFinder().find(Painter(1148, 755).frame(), K))
    }

    @Test
    fun equipReaderTellsEmptySureAndUnknownSlots() {
        val p = Painter(1148, 755).apply { equipment(930.0, 322.0, K, mapOf(0 to sprite("Shark"), 4 to sprite("Abyssal_whip"))) }
        val slots = EquipReader.read(p.frame(), EquipFound(930.0, 322.0, K, 11, 11.0), equipmentTable())
        // Slot 1 has nothing drawn in it, so it reads as empty and sure.
        assertEquals(listOf(true, true), listOf(slots[1].empty, slots[1].sure))
        assertEquals(listOf("Abyssal whip", true), listOf(slots[4].match?.item?.name, slots[4].sure))
        // The closest match after the whip is kept as the runner-up.
        assertEquals("Dragon scimitar", slots[4].match?.runnerUp?.name)
        // A shark is no helm: the head slot reads, but not surely.
        assertEquals(listOf(false, false), listOf(slots[0].empty, slots[0].sure))
    }

    @Test
    fun inventoryFinderWantsALitTabWithStoneBelowAndBesideIt() {
        // Scale K with no offset, matching how inventoryScreen draws.
        val grid = Grid(K, 0.0, 0.0)
        val found = InventoryFinder().find(inventoryScreen().frame(), grid)!!
        assertEquals(680 to 150, found.tabX to found.tabY)
        // A lit tab above it too is no inventory tab.
        val above = inventoryScreen().apply { unit(0.0, 0.0, K, 680, 100, 718, 137, 0xFF781E14.toInt()) }
        assertNull(InventoryFinder().find(above.frame(), grid))
    }

    @Test
    fun inventoryReaderIsSureOnlyWithARunnerUpWellBehind() {
        cacheIcons()
        val icons = WikiIcons(app)
        val found = InventoryFound(680, 150, Grid(K, 0.0, 0.0))
        val frame = inventoryScreen().frame()
        val shark = InventoryReader.read(frame, found, inventoryTable(), icons)[0]
        assertEquals(listOf("Shark", true), listOf(shark.item?.name, shark.sure))
        // A sure read still records a runner-up, with a score below 1.0.
        assertTrue(shark.runnerUp != null && shark.score < 1.0)

        // Two pictures that look alike leave the read unsure.
        val twins = IconSource { name -> icons.icon(if (name == "Lobster.png") "Shark.png" else name) }
        val unsure = InventoryReader.read(frame, found, inventoryTable(), twins)[0]
        assertEquals(false, unsure.sure)
    }

    @Test
    fun iconIsCroppedToItsOpaquePixels() {
        // A 6x4 picture with pixels of alpha 0xFF at (2,1), 0x80 at (4,2) and 0x7F at (5,3). Only
        // the first two count as opaque, so the crop spans x 2..4 and y 1..2, which is 3 by 2.
        val argb = IntArray(6 * 4)
        argb[1 * 6 + 2] = 0xFF112233.toInt(); argb[2 * 6 + 4] = 0x80445566.toInt(); argb[3 * 6 + 5] = 0x7F000000
        val icon = Icon.cropped(6, 4, argb)!!
        assertEquals(listOf(3, 2), listOf(icon.w, icon.h))
        assertEquals(listOf(0xFF112233.toInt(), 0, 0, 0, 0, 0x80445566.toInt()), icon.argb.toList())
        // When every pixel has alpha 0x7F, none count as opaque and there is nothing to crop.
        assertNull(Icon.cropped(2, 2, IntArray(4) { 0x7FFFFFFF }))
    }
}
