/*
 * Holds the shared vibration patterns and a notification tone, played through the platform
 * vibrator and ringtone services. Both calls are fire-and-forget and catch every Throwable, so
 * callers such as Afk, Battery and BreakTimer can use them from their ticks without guarding.
 */
package com.quanemex.osrsoracle

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.VibratorManager

/**
 * The shared "get your attention" vibration patterns and sound.
 *
 * Silence is a pattern too: the leading 0 tells the system to wait that many ms before playing,
 * and the pattern alternates off and on from there. That's what makes these feel like a distinct
 * buzz-pause-buzz rather than one long rumble.
 */
object Alarm {

    /** A firmer three-pulse alert. Used for the AFK logout warning. */
    val LONG: LongArray = longArrayOf(0, 280, 140, 280, 140, 520)

    /** A quicker three-pulse tap, not as heavy. Used for battery warnings. */
    val QUICK: LongArray = longArrayOf(0, 120, 80, 120, 80, 240)

    /** Play [pattern] once on the default vibrator. Defensive: a device without a vibrator, or one
     *  that refuses this particular waveform, must not crash the caller, so failures are
     *  swallowed. */
    fun buzz(context: Context, pattern: LongArray) {
        try {
            // Goes through VibratorManager's default vibrator. The repeat index -1 plays the
            // waveform once instead of looping it.
            val v = context.getSystemService(VibratorManager::class.java).defaultVibrator
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Throwable) {
            // no vibrator / unsupported waveform: quietly do nothing
        }
    }

    /** Play the device's default notification tone, best-effort. */
    fun chime(context: Context) {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // getRingtone can give null, and the ?. then skips playing altogether.
            RingtoneManager.getRingtone(context, uri)?.apply {
                // Marking the audio as a notification event makes the platform treat it as a
                // notification sound for volume and routing.
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build()
                play()
            }
        } catch (_: Throwable) {
            // best-effort sound; a missing ringtone or a policy denial must not crash
        }
    }
}
