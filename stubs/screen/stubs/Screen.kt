/*
 * Stand-in for the phone's screen under Robolectric, which has no media projection service and
 * whose ImageReader gives images without pixels. The host's side shows a picture (the game
 * screen) with show(); grant() is the user's yes in the screen capture dialog: the result data
 * that carries a media projection binder, so that MediaProjectionManager.getMediaProjection makes
 * a projection. ScreenReader (registered in robolectric.properties) hands the picture to the
 * app's ImageReader as RGBA bytes in plane 0.
 */
package stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import java.lang.reflect.Proxy

object Screen {
    /** The picture on the screen, as ARGB pixels row by row, or null for none. */
    @Volatile var picture: IntArray? = null
        private set
    @Volatile var width = 0
        private set

    fun show(width: Int, argb: IntArray) {
        this.width = width
        picture = argb
    }

    fun clear() { picture = null }

    /** The result data of a granted capture request. */
    fun grant(): Intent {
        val binder = object : Binder() {
            val projection = Proxy.newProxyInstance(
                IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java),
            ) { _, method, args ->
                when {
                    method.name == "asBinder" -> this
                    method.name == "applyVirtualDisplayFlags" -> args[0]
                    method.returnType == Int::class.javaPrimitiveType -> -1
                    method.returnType == Boolean::class.javaPrimitiveType -> true
                    else -> null
                }
            } as IInterface

            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        return Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })
    }
}
