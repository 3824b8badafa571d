/*
 * The quick settings tile: shows whether the overlay is on, and a tap turns it on or off.
 */
package com.quanemex.osrsoracle

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class OverlayTile : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        show()
    }

    override fun onClick() {
        val prefs = Prefs(this)
        prefs.overlay = !prefs.overlay
        Watcher.apply(this)
        show()
    }

    private fun show() {
        val tile = qsTile ?: return
        tile.state = if (Prefs(this).overlay) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
