/*
 * Starts MainActivity under Robolectric and talks to its Flutter engine through DartSide, much as
 * the Dart side would. One test checks the state map a fresh install answers; the other checks
 * that whole numbers sent by "set" are stored in the types that Prefs's getters read.
 */
package com.quanemex.osrsoracle

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherAnswersStateOverTheChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor.dartMessenger)

        val state = dart.state()
        // Prints the whole state map to the test output.
        println("state: $state")

        assertEquals("1.0", state["version"])
        assertEquals(true, state["overlay"])
        assertEquals(false, state["panel"])
        assertEquals(false, state["reading"])
        assertEquals("", state["dialog"])
        // Each game is a map, and only their names are compared, in order.
        assertEquals(listOf("Old School RuneScape", "RuneScape"), (state["games"] as List<*>).map { (it as Map<*, *>)["name"] })
    }

    @Test
    fun panelSettingsKeepTheTypesTheirGettersRead() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor.dartMessenger)

        // Whole numbers from the panel, for a float key and for the bubble's int keys.
        val state = dart.call("set", mapOf("name" to "uiScale", "value" to 2)) as Map<*, *>
        // A whole number for an Int key, which Prefs's bubbleX then reads back.
        dart.call("set", mapOf("name" to "bubbleX", "value" to 30))

        // The Int 2 sent for the float key uiScale comes back as the Double 2.0.
        assertEquals(2.0, state["uiScale"])
        assertEquals(30, Prefs(activity).bubbleX)
    }
}
