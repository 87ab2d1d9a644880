// Stand-in for CameraX's ImageProxy, which is not served here: one camera frame. The stand-in
// frames are still pictures (StillImageProxy) whose android.media.Image is an RGBA_8888 StillImage.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unlike CameraX's ImageProxy, this has no format, planes or crop rectangle, so pixels are reached
 * only through image or toBitmap.
 */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val image: Image?
    val imageInfo: ImageInfo

    /** A new Bitmap of the frame on every call; the caller owns (and may recycle) it. */
    fun toBitmap(): Bitmap

    override fun close()
}

internal class StillImageProxy(private val bitmap: Bitmap, private val onClose: () -> Unit = {}) : ImageProxy {
    private val closed = AtomicBoolean(false)
    private val still = StillImage(bitmap, System.nanoTime())
    override val width get() = bitmap.width
    override val height get() = bitmap.height
    override val image: Image? get() = still.takeUnless { closed.get() }
    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
        override val timestamp = still.timestamp
    }

    override fun toBitmap(): Bitmap {
        check(!closed.get()) { "ImageProxy is closed" }
        return bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }

    override fun close() { if (closed.compareAndSet(false, true)) { still.close(); onClose() } }
}

/** android.media.Image over a Bitmap: one RGBA_8888 plane (4 bytes per pixel, R G B A). */
internal class StillImage(private val bitmap: Bitmap, private val time: Long) : Image() {
    init { mIsImageValid = true }

    private val plane: Plane by lazy {
        val pixels = ByteBuffer.allocateDirect(bitmap.rowBytes * bitmap.height)
        bitmap.copyPixelsToBuffer(pixels)
        pixels.rewind()
        object : Plane() {
            override fun getRowStride() = bitmap.rowBytes
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels.duplicate()
        }
    }

    /**
     * Frames are always RGBA_8888 here, while CameraX's ImageAnalysis delivers YUV_420_888 unless
     * set otherwise.
     */
    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = bitmap.width
    override fun getHeight() = bitmap.height
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> { throwISEIfImageIsInvalid(); return arrayOf(plane) }
    override fun close() { mIsImageValid = false }
}
