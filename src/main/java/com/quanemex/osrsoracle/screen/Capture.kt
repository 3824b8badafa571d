/*
 * A foreground service that mirrors the screen into an ImageReader through a media projection and,
 * on one worker thread, reads a frame each user-set period while the game is in front. Each frame
 * is copied into an int array with red and blue swapped, then passed to the equipment and
 * inventory finders, the number readers and the chat reader. Results go into shared preferences,
 * and the companion's volatile running and latest let other threads see them. onStartCommand must
 * get the projection grant first; fit then sizes the reader and virtual display before tick is
 * first posted.
 */
package com.quanemex.osrsoracle.screen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import com.quanemex.osrsoracle.Alarm
import com.quanemex.osrsoracle.Prefs
import com.quanemex.osrsoracle.R
import com.quanemex.osrsoracle.Watcher
import java.nio.ByteOrder

/**
 * Reads the game's numbers off the screen while the game is in front.
 */
class Capture : Service() {

    private val prefs by lazy { Prefs(this) }
    /**
     * The thread is started when the service is built, so worker has a looper. The projection
     * callback and every tick run on this thread.
     */
    private val thread = HandlerThread("oracle-capture", Process.THREAD_PRIORITY_DISPLAY)
        .apply { start() }
    private val worker = Handler(thread.looper)

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Starts at 0 to 0, so the first fit with a real size always builds the reader and display.
     */
    private var size: Pair<Int, Int> = 0 to 0
    /**
     * The last Facts stored. An equal reading skips the stores and the alerts.
     */
    private var last: Facts? = null
    private val xpTracker = XpTracker(RECENT_MS)
    /**
     * Cached copy of plugin.xp.resetAt. A change in the stored value means the user reset the
     * counter.
     */
    private var xpResetAt = 0L
    private var hpLow = false
    /**
     * Built on first use. The saved grid is restored before PotionWatch exists. Only a value with
     * exactly three numbers is taken, for example "2.0,10.0,5.0".
     */
    private val potions by lazy {
        // Restore the chat grid saved by an earlier read.
        prefs.store.getString("screen.chatGrid", null)?.split(',')
            ?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 3 }
            ?.let { (k, ox, oy) -> ChatReader.grid = Grid(k, ox, oy) }
        PotionWatch(this, prefs)
    }
    /**
     * Each name has a switch, plugin.<name>.on. If any one is on, the chat lines are read and
     * passed to ChatLog.
     */
    private val chatReaders = listOf(
        "chat", "charges", "clog", "loot", "summary", "dry", "slayer", "quest", "farming",
    )
    private val onByDefault = setOf("quest")

    private val orbAlerts by lazy { OrbAlerts(this, prefs) }
    private var frames = 0
    private var chatMs = 0L

    private val equipFinder = EquipFinder()
    private var equipRect: Box? = null

    private val inventoryFinder = InventoryFinder()
    private var inventoryRect: Box? = null

    /**
     * The chat is read only when potions or a chat reader needs it. chatMs covers both the read
     * and the chat log. With potion chat off, PotionWatch still gets the timers but an empty
     * ChatRead.
     */
    private fun potionsSee(frame: Frame, facts: Facts, shownAt: Long) {
        val t = System.nanoTime()
        val chatOn = prefs.store.getBoolean("plugin.potion.on", false)
        val readOn = chatReaders.any { prefs.store.getBoolean("plugin.$it.on", it in onByDefault) }
        val lines = if (chatOn || readOn) ChatReader.read(frame) else emptyList()
        // Any enabled chat reader gets the lines through the chat log.
        if (readOn) runCatching { ChatLog.of(this).see(lines, shownAt) }
        chatMs = (System.nanoTime() - t) / 1_000_000
        potions.see(facts.timers, if (chatOn) ChatLines.from(lines) else ChatRead(), shownAt)
    }

    /**
     * A second start while projecting is ignored. A start without grant data stops the service
     * only if nothing is running yet. START_NOT_STICKY keeps the system from restarting the
     * service without a fresh grant.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) { stopSelf(); return START_NOT_STICKY }
        val code = intent?.getIntExtra("code", 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>("data")
        if (data == null || projection != null) { if (projection == null) stopSelf(); return START_NOT_STICKY }

        // The media-projection foreground service must be running before getMediaProjection is
        // called.
        startForeground(3, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val p = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(code, data) ?: run { stopSelf(); return START_NOT_STICKY }
        projection = p
        // Callbacks run on worker. A change in the captured size refits the reader and display.
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { stopSelf() }
            override fun onCapturedContentResize(w: Int, h: Int) { worker.post { fit(w, h) } }
        }, worker)

        val wm = getSystemService(WindowManager::class.java)
        // The first size comes from the largest window bounds.
        wm.maximumWindowMetrics.bounds.let { fit(it.width(), it.height()) }

        running = true
        // The session time tells the chat readers where the current session begins.
        prefs.store.edit().putBoolean("screen.reading", true)
            .putLong("plugin.chat.sessionAt", System.currentTimeMillis()).apply()
        worker.post(tick)
        return START_NOT_STICKY
    }

    /**
     * Sizes that are unchanged or not positive are ignored. The first call creates the virtual
     * display. Later calls resize it and point it at the new reader. The old reader is closed only
     * after the display has moved off its surface.
     */
    private fun fit(w: Int, h: Int) {
        if (w <= 0 || h <= 0 || size == (w to h)) return
        size = w to h
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val dpi = resources.displayMetrics.densityDpi
        val d = display
        if (d == null) {
            display = projection?.createVirtualDisplay(
                "oracle", w, h, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                r.surface, null, worker,
            )
        } else {
            d.resize(w, h, dpi)
            d.setSurface(r.surface)
        }
        reader?.close()
        reader = r
    }

    /**
     * The next run is timed from this run's start. With a 1,000 ms period, a 300 ms read waits 700
     * ms. A read longer than the period runs the next tick at once.
     */
    private val tick = object : Runnable {
        override fun run() {
            val t0 = SystemClock.uptimeMillis()
            // A failed read must not stop the loop.
            runCatching { if (Watcher.gameInFront) readOnce() else equipShut() }
            worker.postAtTime(this, t0 + periodMs)
        }
    }

    /** Time between reads, set by the user. */
    private val periodMs get() = prefs.store.getLong("screen.periodMs", 1_000L)

    private fun readOnce() {
        // Returns when no new frame has arrived since the last read.
        val image = reader?.acquireLatestImage() ?: return
        // How old the frame already is; the reading is dated back by that much.
        val age = ((System.nanoTime() - image.timestamp) / 1_000_000).coerceIn(0, 3_000)
        val asOf = System.currentTimeMillis() - age
        val t0 = System.nanoTime()
        val frame = image.use { img ->
            val plane = img.planes[0]
            val w = img.width; val h = img.height
            // Row stride in pixels. It can exceed the width because of row padding: a rowStride of
            // 4,352 bytes with 4-byte pixels gives 1,088 ints for a width of 1,080.
            val stride = plane.rowStride / plane.pixelStride
            val ints = plane.buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
            val row = IntArray(stride)
            val out = IntArray(w * h)
            for (y in 0 until h) {
                ints.position(y * stride)
                // The last row can be shorter than the stride, so only what remains is copied.
                ints.get(row, 0, minOf(stride, ints.remaining()))
                for (x in 0 until w) {
                    val rgba = row[x] // swap red and blue, keep alpha and green
                    // RGBA bytes read as a little-endian int come out as 0xAABBGGRR. Swapping
                    // gives ARGB: bytes FF,00,00,FF read as 0xFF0000FF and become 0xFFFF0000. The
                    // mask after shr drops the sign bits.
                    out[y * w + x] = (rgba and 0xFF00FF00.toInt()) or ((rgba and 0x000000FF) shl 16) or ((rgba shr 16) and 0xFF)
                }
            }
            Frame(w, h, out)
        }
        val copied = (System.nanoTime() - t0) / 1_000_000
        // equip must run first: it replaces latest, and inventory attaches its result to that
        // Seen.
        equip(frame)
        inventory(frame)
        val facts = Readers.read(frame)
        if (facts == last) {
            // Same numbers as last time: only the chat and the XP rate need a look.
            potionsSee(frame, facts, asOf)
            Log.d("OracleCapture", "frame read in ${(System.nanoTime() - t0) / 1_000_000} ms, " +
                "$age ms old; copy ${copied} ${equipFinder.stages} ${Readers.stages} " +
                "chat $chatMs (${ChatReader.stages})")
            // The same xp is fed again, so the tracker counts its repeats and the hourly rate
            // still moves on while the numbers stand still.
            val e = prefs.store.edit(); xp(e, facts.xp, System.currentTimeMillis()); e.apply(); return
        }

        last = facts
        // Facts are stored before the alerts run, so screen.at marks this reading.
        keep(facts)
        hpAlert(facts)
        orbAlerts.see(facts)
        // Save the chat grid so a later session starts with it.
        ChatReader.grid?.let { g ->
            val packed = "${g.k},${g.ox},${g.oy}"
            // The grid is written only when it changes, not on every frame.
            if (prefs.store.getString("screen.chatGrid", null) != packed)
                prefs.store.edit().putString("screen.chatGrid", packed).apply()
        }
        potionsSee(frame, facts, asOf)
        Log.d("OracleCapture", "frame read in ${(System.nanoTime() - t0) / 1_000_000} ms, $age ms old; " +
            "copy ${copied} ${equipFinder.stages} ${Readers.stages} chat $chatMs (${ChatReader.stages})")
    }

    /** Finds the equipment panel and stores whether it is shown and where. */
    private fun equip(frame: Frame) {
        // The finder runs only when both settings are on and a grid scale is known. A failure in
        // the finder counts as not found.
        val wanted = prefs.store.getBoolean("plugin.setups.on", false) &&
            prefs.store.getBoolean("plugin.setups.equipButton", true)
        val k = (ChatReader.grid ?: ChatReader.gridFor(frame.width))?.k
        val found = if (wanted && k != null) runCatching { equipFinder.find(frame, k) }.getOrNull() else null
        // A new Seen for every frame, even when nothing is found, so latest never holds an older
        // frame.
        latest = Seen(frame, found)

        val box = found?.panel
        // A move counts only when an edge shifts more than 3 px. A 2 px jitter keeps the stored
        // rect, and a first find always counts as moved.
        val moved = box != null && equipRect.let { prev -> prev == null ||
            kotlin.math.abs(box.x0 - prev.x0) > 3 || kotlin.math.abs(box.y0 - prev.y0) > 3 ||
            kotlin.math.abs(box.x1 - prev.x1) > 3 || kotlin.math.abs(box.y1 - prev.y1) > 3 }
        val on = box != null
        // Nothing is written unless visibility flips or the panel moved.
        if (on == prefs.store.getBoolean("screen.equip", false) && !moved) return

        val e = prefs.store.edit().putBoolean("screen.equip", on)
        if (box != null && moved) {
            equipRect = box
            e.putString("screen.equipRect", "${box.x0},${box.y0},${box.x1},${box.y1}")
        }
        e.apply()
    }

    /** The game is not in front, so no panel is shown. */
    private fun equipShut() {
        // Clears the shared frame and both panel flags. It writes only when a flag is set, so a
        // background tick costs no write.
        latest = null
        if (prefs.store.getBoolean("screen.equip", false))
            prefs.store.edit().putBoolean("screen.equip", false).apply()
        if (prefs.store.getBoolean("screen.inventory", false))
            prefs.store.edit().putBoolean("screen.inventory", false).apply()
    }

    /** Finds the inventory panel and stores whether it is shown and where. */
    private fun inventory(frame: Frame) {
        val wanted = prefs.store.getBoolean("plugin.setups.on", false) &&
            prefs.store.getBoolean("plugin.setups.inventoryButton", true)
        val grid = ChatReader.grid ?: ChatReader.gridFor(frame.width)
        val found = if (wanted && grid != null) runCatching { inventoryFinder.find(frame, grid) }.getOrNull() else null
        // Attached to the Seen that equip just made for this same frame.
        latest?.inventory = found

        val box = found?.panel
        val moved = box != null && inventoryRect.let { prev -> prev == null ||
            kotlin.math.abs(box.x0 - prev.x0) > 3 || kotlin.math.abs(box.y0 - prev.y0) > 3 ||
            kotlin.math.abs(box.x1 - prev.x1) > 3 || kotlin.math.abs(box.y1 - prev.y1) > 3 }
        val on = box != null
        if (on == prefs.store.getBoolean("screen.inventory", false) && !moved) return

        val e = prefs.store.edit().putBoolean("screen.inventory", on)
        if (box != null && moved) {
            inventoryRect = box
            e.putString("screen.inventoryRect", "${box.x0},${box.y0},${box.x1},${box.y1}")
        }
        e.apply()
    }

    /**
     * Only values that were read are written, so a missing number keeps its last stored value.
     */
    private fun keep(f: Facts) {
        val e = prefs.store.edit()
        f.hp?.let { e.putLong("screen.hp", it.toLong()) }
        f.hpShare?.let { e.putFloat("screen.hpShare", it.toFloat()) }
        f.prayer?.let { e.putLong("screen.prayer", it.toLong()) }
        f.prayerShare?.let { e.putFloat("screen.prayerShare", it.toFloat()) }
        f.run?.let { e.putLong("screen.run", it.toLong()) }
        f.spec?.let { e.putLong("screen.spec", it.toLong()) }
        val now = System.currentTimeMillis()
        f.coins?.let { e.putLong("screen.coins", it).putString("screen.coinsText", f.coinsText) }
        xp(e, f.xp, now)
        e.putLong("screen.at", now)
        e.apply()
    }

    /** Stores the XP shown, the XP gained since the counter was reset, and the recent hourly rate. */
    private fun xp(e: SharedPreferences.Editor, xp: Long?, now: Long) {
        // On the first call xpResetAt is 0, so a stored nonzero reset time resets the tracker once
        // per session.
        val resetAt = prefs.store.getLong("plugin.xp.resetAt", 0L)
        if (resetAt != xpResetAt) { xpResetAt = resetAt; xpTracker.reset()
            e.putLong("plugin.xp.startAt", now) }
        xp?.let { xpTracker.see(it, now) }
        xpTracker.shown?.let { e.putLong("screen.xp", it) }
        // The start time is written the first time any XP is shown, unless one exists.
        if (xpTracker.shown != null && !prefs.store.contains("plugin.xp.startAt"))
            e.putLong("plugin.xp.startAt", now)
        e.putLong("screen.xpGained", xpTracker.gained)
        val perHour = xpTracker.perHour(now)
        // Without a rate the key is removed, so a stale rate is not shown.
        if (perHour != null) e.putLong("screen.xpRecent", perHour) else e.remove("screen.xpRecent")
    }

    private fun hpAlert(f: Facts) {
        val share = f.hpShare ?: return
        // The setting is a percentage: a share of 0.35 gives 35, which is below the default of 40,
        // so the alert is on.
        val on = prefs.store.getBoolean("plugin.hp.on", true) &&
            (share * 100) < prefs.store.getLong("plugin.hp.at", 40)
        // Only the crossing. A second of low health should not be a second of buzzing.
        if (on && !hpLow && prefs.store.getBoolean("plugin.hp.vibrate", true))
            Alarm.buzz(this, Alarm.QUICK)
        hpLow = on
    }

    /**
     * The tick is removed, and the display, reader and projection are released on the worker, so a
     * tick that is still copying a frame ends before its reader closes. The flags are cleared so
     * other code sees no stale reading or panels.
     */
    override fun onDestroy() {
        running = false
        worker.removeCallbacks(tick)
        worker.post {
            display?.release(); display = null
            reader?.close(); reader = null
            projection?.stop(); projection = null
        }
        thread.quitSafely()
        latest = null
        prefs.store.edit().putBoolean("screen.reading", false).putBoolean("screen.equip", false)
            .putBoolean("screen.inventory", false).apply()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("reading", "Reading the screen", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while OSRS Oracle reads the game's numbers off the screen."
                setShowBadge(false)
            }
        )
        // Request code 3 with the STOP action brings the tap back into onStartCommand.
        val stop = PendingIntent.getService(this, 3,
            Intent(this, Capture::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "reading")
            .setSmallIcon(R.drawable.ic_compass)
            .setContentTitle("Reading the game's numbers")
            .setContentText("HP, prayer, run, special and coins, while the game is in front.")
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .setOngoing(true)
            .build()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val STOP = "com.quanemex.osrsoracle.STOP_READING"
        /**
         * Five minutes, passed to XpTracker for the recent hourly rate.
         */
        const val RECENT_MS = 300_000L
        @Volatile var running = false
        /**
         * Written by the worker thread and read from other threads. It is null while the game is
         * not in front or the service is stopped.
         */
        @Volatile var latest: Seen? = null

        /**
         * Does not start the service itself. It opens ConsentActivity in a new task.
         */
        fun start(context: Context) =
            context.startActivity(Intent(context, ConsentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))

        /**
         * Sends STOP through startService, and onStartCommand handles it with stopSelf.
         */
        fun stop(context: Context) =
            context.startService(Intent(context, Capture::class.java).setAction(STOP))

        /** A captured frame and the equipment panel found in it. */
        class Seen(val frame: Frame, val equip: EquipFound?, val at: Long = SystemClock.uptimeMillis()) {
            /** The inventory panel found in the same frame, set after the inventory read. */
            @Volatile var inventory: InventoryFound? = null
        }
    }
}
