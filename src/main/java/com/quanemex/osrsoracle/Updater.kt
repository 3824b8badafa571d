/*
 * Checks a JSON update feed for a release whose versionCode is higher than the installed one, and
 * can download that release, verify it and stream it into a PackageInstaller session. latest() is
 * the only feed reader, and check(), install() and maybeNotify() each call it again, so nothing is
 * cached between them. install() stops with "permission" after opening the unknown-sources
 * settings screen, so the caller has to call it again once the user allows this. maybeNotify()
 * keeps its throttle time and the last announced release in the "updates" SharedPreferences.
 */
package com.quanemex.osrsoracle

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// Self-updater: a small manifest feed points at the current APK with its size and SHA-256; the app
// downloads it, checks the bytes, and hands them to the system package installer.
object Updater {

  const val FEED = "https://updates.example/oracle/update.json"
  const val ACTION_INSTALL = "com.quanemex.osrsoracle.UPDATE"
  private const val TAG = "OracleUpdate"
  /**
   * 6 × 60 × 60 × 1000 = 21,600,000 ms, the minimum gap between background checks in
   * maybeNotify().
   */
  private const val EVERY_MS = 6L * 60 * 60 * 1000

  data class Release(
    val version: String,
    val code: Long,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val notes: String,
  )

  fun installedVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

  fun installedCode(context: Context): Long =
    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

  /** Null when the feed cannot be read. The feed's address is the "updates.feed" setting, FEED unless set. */
  fun latest(context: Context): Release? = try {
    val feed = Prefs(context).store.getString("updates.feed", FEED)
    // The query value is whole minutes since the epoch, so any cache keyed on the URL can serve
    // the same response for at most about a minute.
    val conn = URL("$feed?t=${System.currentTimeMillis() / 60000}").openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 10_000
    conn.inputStream.use { stream ->
      val o = JSONObject(stream.readBytes().decodeToString())
      Release(
        version = o.getString("version"),
        code = o.getLong("versionCode"),
        url = o.getString("url"),
        sha256 = o.getString("sha256"),
        bytes = o.getLong("bytes"),
        notes = o.optString("notes"),
      )
    }
  } catch (t: Throwable) {
    // Catching Throwable means network, timeout and JSON errors all give the same null.
    Log.w(TAG, "no update feed", t)
    null
  }

  /**
   * Builds a map for display. "newer" compares versionCode, not the version string, and the
   * release fields are null when the feed is unreachable.
   */
  fun check(context: Context): Map<String, Any?> {
    val latest = latest(context)
    val installedCode = installedCode(context)
    return mapOf(
      "installed" to installedVersion(context),
      "reached" to (latest != null),
      "newer" to (latest != null && latest.code > installedCode),
      "version" to latest?.version,
      "notes" to latest?.notes,
      "bytes" to latest?.bytes,
    )
  }

  /**
   * Downloads the release and hands it to the system installer. Returns "started", "current" or
   * "permission", or a short human reason on failure.
   */
  fun install(context: Context): String {
    val release = latest(context) ?: return "The update server could not be reached."
    // An equal versionCode counts as current, so only a strictly higher code is downloaded.
    if (release.code <= installedCode(context)) return "current"

    // Installing requires the user's permission to install unknown apps from this source.
    if (!context.packageManager.canRequestPackageInstalls()) {
      context.startActivity(
        Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      return "permission"
    }

    // There is one fixed staging file, and each download overwrites it.
    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    val apk = File(dir, "oracle.apk")
    try {
      val conn = URL(release.url).openConnection() as HttpURLConnection
      conn.connectTimeout = 15_000
      conn.readTimeout = 60_000
      val digest = MessageDigest.getInstance("SHA-256")
      // The hash is updated in the same loop that writes the file, so it covers exactly the
      // written bytes without a second read.
      conn.inputStream.use { input ->
        FileOutputStream(apk).use { out ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
            out.write(buf, 0, n)
          }
        }
      }
      // This gives 64 lowercase hex characters. The feed value is lowercased before comparing, so
      // its case does not matter.
      val actual = digest.digest().joinToString("") { "%02x".format(it) }
      // A wrong hash or a wrong length deletes the staged file and stops before any installer
      // session is created.
      if (actual != release.sha256.lowercase() || apk.length() != release.bytes) {
        apk.delete()
        return "The download did not match the release; nothing was installed."
      }
    } catch (e: Exception) {
      Log.w(TAG, "download failed", e)
      return "The download failed: ${e.message}"
    }

    // The staged file goes to the package installer over a session.
    return try {
      val installer = context.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      params.setAppPackageName(context.packageName)
      // On Android 12 and later, ask to update without user confirmation where the system allows it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
      )
      val sessionId = installer.createSession(params)
      installer.openSession(sessionId).use { session ->
        session.openWrite("oracle.apk", 0, apk.length()).use { out ->
          apk.inputStream().use { it.copyTo(out) }
          // fsync makes sure the written bytes are persisted before commit hands the session to
          // the system.
          session.fsync(out)
        }
        // Using sessionId as the request code keeps each session's PendingIntent distinct.
        // FLAG_MUTABLE lets the installer add its status extras to the broadcast sent to
        // UpdateStatus.
        val intent = PendingIntent.getBroadcast(
          context, sessionId,
          Intent(context, UpdateStatus::class.java),
          PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The commit only starts the install; "started" means it was accepted, and the result
        // arrives later as that broadcast.
        session.commit(intent.intentSender)
      }
      "started"
    } catch (e: Exception) {
      Log.w(TAG, "install failed", e)
      "The installer refused it: ${e.message}"
    }
  }

  /** At most every six hours, off the main thread, posts a notice once per newer release. */
  fun maybeNotify(context: Context) {
    val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // checkedAt defaults to 0, so the first call always goes on. The time is stored before the
    // thread runs, so a failed fetch still waits the full six hours.
    if (now - prefs.getLong("checkedAt", 0L) < EVERY_MS) return
    prefs.edit().putLong("checkedAt", now).apply()
    Thread {
      val latest = latest(context) ?: return@Thread
      if (latest.code <= installedCode(context)) return@Thread
      // told holds the last versionCode announced. The same release is never announced twice, but
      // a higher one is.
      if (prefs.getLong("told", 0L) == latest.code) return@Thread
      prefs.edit().putLong("told", latest.code).apply()
      val manager = context.getSystemService(NotificationManager::class.java)
      // Creating a channel that already exists is harmless, so this runs on every notice.
      manager.createNotificationChannel(NotificationChannel("updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT))
      // Request code and notification ID 7 are fixed, so a new notice replaces the earlier one.
      // Tapping it opens MainActivity with ACTION_INSTALL.
      val open = PendingIntent.getActivity(
        context, 7,
        Intent(context, MainActivity::class.java).setAction(ACTION_INSTALL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      manager.notify(
        7,
        Notification.Builder(context, "updates")
          .setSmallIcon(R.drawable.ic_compass)
          .setContentTitle("OSRS Oracle ${latest.version} is ready")
          .setContentText(latest.notes.ifBlank { "Tap to install the update." })
          .setContentIntent(open)
          .setAutoCancel(true)
          .build(),
      )
    }.start()
  }
}
