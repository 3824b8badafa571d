/*
 * Stand-in for the pixels of Robolectric's ImageReader: the latest image is the picture that
 * Screen shows, cut or padded to the reader's size, as RGBA bytes in one plane.
 */
package stubs

import android.media.Image
import android.media.ImageReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSystem
import java.nio.ByteBuffer

@Implements(ImageReader::class)
class ScreenReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    /**
     * Each call builds a fresh image from Screen.picture and never counts images held open, unlike
     * Android's ImageReader, which throws IllegalStateException past maxImages; Shot.close frees
     * nothing.
     */
    @Implementation
    protected fun acquireLatestImage(): Image? {
        val picture = Screen.picture ?: return null
        val w = reader.width
        val h = reader.height
        val pw = Screen.width
        val bytes = ByteBuffer.allocateDirect(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            val p = if (x < pw && y < picture.size / pw) picture[y * pw + x] else 0xFF000000.toInt()
            bytes.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte()).put((p ushr 24).toByte())
        }
        bytes.rewind()
        return Shot(w, h, bytes, ShadowSystem.nanoTime())
    }

    private class Shot(private val w: Int, private val h: Int, private val bytes: ByteBuffer, private val at: Long) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = bytes
        }

        override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = at
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {}
    }
}
