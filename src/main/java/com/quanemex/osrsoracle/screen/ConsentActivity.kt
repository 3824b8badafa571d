/*
 * Asks the platform for screen capture consent and, if the user accepts, starts the Capture
 * service as a foreground service with the granted result code and intent as extras. The activity
 * then closes whether or not consent was given.
 */
package com.quanemex.osrsoracle.screen

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle

/**
 * Asks for screen capture consent and, if it is given, starts the capture service
 * with the returned result.
 */
class ConsentActivity : Activity() {
    private val mpm by lazy { getSystemService(MediaProjectionManager::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 34 the request uses a config for the default display, so the consent dialog
        // offers capture of the default display.
        val request = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            mpm.createScreenCaptureIntent()
        }
        // A recreated activity's request is still open, so only the first creation asks.
        if (savedInstanceState == null) startActivityForResult(request, 1)
    }

    @Deprecated("The platform's own result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            startForegroundService(
                Intent(this, Capture::class.java)
                    .putExtra("code", resultCode)
                    .putExtra("data", data),
            )
        }
        // Finishing on both accept and refusal keeps the activity from staying on screen after the
        // dialog closes.
        finish()
    }
}
