/*
 * Checks that OrbAlerts fires its run-energy alert, seen as the plugin.run.alertAt key it writes,
 * only when energy drops across its threshold.
 */
package com.quanemex.osrsoracle.screen

import com.quanemex.osrsoracle.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrbAlertsTest {
    @Test
    fun alertsOnlyOnTheCrossing() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val alerts = OrbAlerts(RuntimeEnvironment.getApplication(), prefs)
        fun fired(run: Int): Boolean {
            prefs.store.edit().remove("plugin.run.alertAt").commit()
            alerts.see(Facts(run = run))
            return prefs.store.contains("plugin.run.alertAt")
        }
        // 30 to 19 crosses down and fires. 10 stays below, and 25 rises back above. 5 crosses down
        // again and fires.
        assertEquals(listOf(false, true, false, false, true), listOf(30, 19, 10, 25, 5).map(::fired))
    }
}
