/*
 * The overlay's foreground service. Once a second it reads which app is in front from the usage
 * events, and ticks the AFK warning, the battery, the break reminder and the session summary with
 * whether the game is in front. While the game is in front the bubble and the HUD show; a tap on
 * the bubble opens or closes the panel beside it. The HUD's state changes are pushed to the open
 * doors.
 */
package com.quanemex.osrsoracle

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings

class Watcher : Service() {

    companion object {
        /** The running service, or null. */
        @Volatile var current: Watcher? = null
            private set
        /** Whether the game was in front at the last tick. */
        @Volatile var gameInFront = false

        /** Start the service when the overlay is on and may be drawn, stop it otherwise. */
        fun apply(context: Context) {
            val intent = Intent(context, Watcher::class.java)
            if (Prefs(context).overlay && Settings.canDrawOverlays(context)) context.startForegroundService(intent)
            else context.stopService(intent)
        }

        /** Whether usage access is granted, which tells the app in front. */
        fun seesApps(context: Context): Boolean =
            context.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            ) == AppOpsManager.MODE_ALLOWED
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private lateinit var afk: Afk
    private lateinit var battery: Battery
    private lateinit var breakTimer: BreakTimer
    private lateinit var sessions: Sessions
    private lateinit var bubble: Bubble
    private lateinit var panel: Panel
    private lateinit var hud: Hud

    /** The app in front as of the last usage event read, and when events were last read. */
    private var front: String? = null
    private var readTo = 0L

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        afk = Afk(this, prefs)
        battery = Battery(this, prefs)
        breakTimer = BreakTimer(this, prefs)
        sessions = Sessions(this, prefs)
        bubble = Bubble(this, prefs, onTap = ::toggle, onTouchElsewhere = { afk.touched() })
        panel = Panel(this, prefs, onArrange = ::arrange, onShown = { Hud.panelOpen = it; changed() })
        hud = Hud(this, onArrange = ::arrange)
        gameInFront = false
        readTo = System.currentTimeMillis() - 60_000L
        current = this
        startForeground(1, notification())
        main.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private val tick = object : Runnable {
        override fun run() {
            val inFront = Games.isGame(inFront())
            if (inFront != gameInFront) {
                gameInFront = inFront
                if (inFront) {
                    afk.entered()
                    bubble.show()
                    hud.show()
                } else {
                    bubble.hide()
                    panel.hide()
                    hud.hide()
                }
            }
            afk.tick(inFront)
            battery.tick(inFront)
            breakTimer.tick(inFront)
            sessions.tick(inFront)
            main.postDelayed(this, 1_000L)
        }
    }

    /** The package of the activity last resumed, from the usage events since the last read. */
    private fun inFront(): String? {
        val now = System.currentTimeMillis()
        val events = getSystemService(UsageStatsManager::class.java).queryEvents(readTo, now) ?: return front
        readTo = now
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) front = event.packageName
        }
        return front
    }

    /** Open the panel beside the bubble, or close it. */
    private fun toggle() {
        if (panel.shown) panel.hide() else panel.show(bubble.x, bubble.y, bubble.size)
    }

    /** Arrange mode on or off: the HUD takes the screen and the panel steps aside. */
    private fun arrange(on: Boolean) {
        Hud.editing = on
        if (on) panel.hide()
        hud.layout()
        changed()
    }

    fun closePanel() = panel.hide()

    fun showDialog(id: String) {
        Hud.dialog = id
        hud.layout()
        changed()
    }

    fun answerDialog(id: String, yes: Boolean) {
        prefs.set("plugin.dialog.$id", yes)
        if (Hud.dialog == id) Hud.dialog = null
        hud.layout()
        changed()
    }

    fun hudParts(sizes: Map<String, IntArray>) = hud.parts(sizes)

    /** Push the fresh state to the panel and the HUD. */
    fun changed() {
        panel.door?.changed()
        hud.door?.changed()
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        panel.destroy()
        breakTimer.destroy()
        bubble.hide()
        hud.destroy()
        gameInFront = false
        current = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("overlay", "Overlay", NotificationManager.IMPORTANCE_MIN),
        )
        return Notification.Builder(this, "overlay")
            .setSmallIcon(R.drawable.ic_compass)
            .setContentTitle("Watching for the game")
            .setOngoing(true)
            .build()
    }
}
