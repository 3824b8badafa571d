/*
 * Two Robolectric test classes. RemindersTest sets reminders through the "oracle" channel and
 * through Reminders directly, fires them by sending their alarms' PendingIntents, and checks
 * repeats, cancelling, and the restore after boot. UpdaterTest serves an update feed and a fake
 * apk from a local HttpServer, points the "updates.feed" setting at it, and checks the version
 * comparison, the install-permission step, installer sessions, a digest that does not match, and a
 * feed that can't be reached. Both fix the shadow wall clock before each test, so reminder times
 * and notice times are real-looking values.
 */
package com.quanemex.osrsoracle

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import android.os.SystemClock
import org.junit.Before
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() { SystemClock.setCurrentTimeMillis(1_797_000_000_000L) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun remindersArmFireRepeatCancelAndComeBackAfterBoot() {
        val door = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dartMessenger)
        val now = ShadowSystem.currentTimeMillis()
        // Due 60,000 ms from now and then every 3,000,000 ms.
        door.call("remind.set", mapOf("id" to "birdhouses", "at" to now + 60_000, "title" to "Birdhouses", "text" to "Full of seeds", "every" to 3_000_000))
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(now + 60_000, alarm.triggerAtTime)

        // The clock is moved to the due time first, so the alarm fires on time.
        idle(60_000)
        alarm.operation!!.send()
        idle(1)
        // The notification id is the reminder id's hashCode.
        assertEquals("Birdhouses", shadowOf(notes.getNotification("birdhouses".hashCode())).contentTitle)
        // The repeat is scheduled one period after the first due time: now + 60,000 + 3,000,000 =
        // now + 3,060,000.
        assertEquals(now + 3_060_000, alarms.nextScheduledAlarm!!.triggerAtTime)

        // Cancelling removes the alarm, the notification and the stored entry in the "reminders"
        // prefs, which is keyed by id.
        door.call("remind.cancel", "birdhouses")
        assertNull(alarms.nextScheduledAlarm)
        assertNull(notes.getNotification("birdhouses".hashCode()))
        assertFalse(app.getSharedPreferences("reminders", 0).contains("birdhouses"))

        val at = ShadowSystem.currentTimeMillis()
        door.call("remind.set", mapOf("id" to "herbs", "at" to at + 5_000, "title" to "Herbs", "text" to "Grown"))
        door.call("remind.set", mapOf("id" to "daily", "at" to at + 600_000, "title" to "Dailies", "text" to "Reset"))
        // The phone restarts: its alarms are gone, the herbs came due meanwhile.
        app.getSystemService(AlarmManager::class.java).cancelAll()
        // Ten seconds pass with no alarms, so "herbs", due at at + 5,000, goes past due unfired.
        idle(10_000)
        // The boot broadcast to this package makes the app show the reminder that fell due and
        // schedule only the one still ahead.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle(1)
        assertEquals("Herbs", shadowOf(notes.getNotification("herbs".hashCode())).contentTitle)
        assertEquals(listOf(at + 600_000), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun aRepeatThatMissedFiresSkipsToItsNextTime() {
        val now = ShadowSystem.currentTimeMillis()
        // The first time is 950,000 ms in the past and the period is 300,000 ms.
        Reminders.set(app, "farm", now - 950_000, "Farm run", "Go", 300_000)
        Reminders.fire(app, "farm")

        // The stored time moves on by whole periods until it is later than now: -650,000,
        // -350,000, -50,000, then +250,000, which is four periods.
        assertEquals(now - 950_000 + 4 * 300_000, JSONObject(app.getSharedPreferences("reminders", 0).getString("farm", null)!!).getLong("at"))
        // The latest of the scheduled alarms is at that next time, now + 250,000.
        assertEquals(now + 250_000, alarms.scheduledAlarms.maxOf { it.triggerAtTime })
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A fixed 40,000-byte body stands for the apk, so its SHA-256 is the same on every run.
     */
    private val apk = ByteArray(40_000) { (it * 31).toByte() }
    /**
     * Port 0 lets the system choose a free port; base is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"

    /** The feed on this machine, offering [code] with [sha256] for the apk it serves. */
    private fun serve(code: Long, sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        // The feed names version "<code>.0" with versionCode code, the apk's URL on this server,
        // its digest and its size in bytes.
        val feed = JSONObject().put("version", "$code.0").put("versionCode", code).put("url", "$base/oracle.apk")
            .put("sha256", sha256).put("bytes", apk.size).put("notes", "Faster chat reading").toString().toByteArray()
        for ((path, body) in listOf("/update.json" to feed, "/oracle.apk" to apk)) {
            // HttpServer refuses a second context on a path already in use, so an earlier one is
            // removed first; removeContext throws when there is none, and runCatching ignores
            // that.
            runCatching { server.removeContext(path) }
            // Each handler answers 200 with the exact body length, then writes the body and closes
            // the stream.
            server.createContext(path) { x -> x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) } }
        }
        // Points the Updater at the local feed instead of its default one.
        Prefs(app).set("updates.feed", "$base/update.json")
    }

    /**
     * Started in init, before setUp and every test; tearDown stops it with no delay.
     */
    init { server.start() }

    @Before
    fun setUp() { SystemClock.setCurrentTimeMillis(1_797_000_000_000L) }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Each call builds a new MainActivity, and its start also runs the update check that posts the
     * notice.
     */
    private fun door() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.dartMessenger)

    @Test
    fun checksAndInstallsFromTheFeedAndTheNoticeInstallsToo() {
        serve(2)
        val door = door()
        // The launcher's start posted the notice of the newer release.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits up to 200 × 10 ms, about two seconds of real time, for notice 7 to be posted.
        for (i in 0 until 200) if (nm.getNotification(7) == null) Thread.sleep(10)
        assertTrue(shadowOf(nm.getNotification(7)).contentTitle.endsWith(" 2.0 is ready"))

        val check = door.call("update.check") as Map<*, *>
        // The installed version is 1.0 and the feed offers 2.0, so newer is true; the size comes
        // back as a Long.
        assertEquals(listOf("1.0", true, true, "2.0", 40_000L), listOf(check["installed"], check["reached"], check["newer"], check["version"], check["bytes"]))

        // Without install permission, install answers "permission" and opens the system screen
        // where unknown sources are allowed.
        assertEquals("permission", door.call("update.install"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With permission granted, install starts exactly one installer session.
        assertEquals("started", door.call("update.install"))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        // The notice's tap opens the launcher with the install action, which installs.
        val tap = shadowOf(nm.getNotification(7).contentIntent).savedIntent
        // The notice's tap opens MainActivity with Updater.ACTION_INSTALL.
        assertEquals(Updater.ACTION_INSTALL, tap.action)
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        // Polls again, about two seconds at most, for the second session started by that launch.
        for (i in 0 until 200) if (app.packageManager.packageInstaller.allSessions.size < 2) Thread.sleep(10)
        assertEquals(2, app.packageManager.packageInstaller.allSessions.size)

        // The installer asks for the user: the confirmation is started.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status makes UpdateStatus start the confirmation intent that the
        // installer put in EXTRA_INTENT.
        UpdateStatus().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)

        server.stop(0)
        // With the server stopped the feed can't be reached, and the check says so with reached
        // false.
        assertEquals(false, (door.call("update.check") as Map<*, *>)["reached"])
    }

    @Test
    fun theSameVersionCodeIsCurrent() {
        // The feed offers version code 1, the same as the installed one.
        serve(1)
        assertEquals(false, Updater.check(app)["newer"])
        assertEquals("current", Updater.install(app))
    }

    @Test
    fun aDownloadThatDoesNotMatchIsDeleted() {
        // The digest given is not the one computed from the apk, so the download can't match it.
        serve(2, sha256 = "0".repeat(64))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        assertEquals("The download did not match the release; nothing was installed.", Updater.install(app))
        // The mismatched download is deleted from updates/oracle.apk under the cache dir, and no
        // installer session is opened.
        assertFalse(File(app.cacheDir, "updates/oracle.apk").exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
