// Stand-in for the camera hardware behind CameraX, which is not served here: the "sensor" is the
// image file (PNG/JPEG) named by the system property chaosmanager.camera.image. No property or
// no such file means the camera sees nothing.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal object CameraPicture {
    const val PROPERTY = "chaosmanager.camera.image"

    fun file(): File? = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }

    /** Changes whenever another file is named or the file is rewritten. */
    fun signature(file: File): String = "${file.absolutePath}|${file.lastModified()}|${file.length()}"

    /**
     * Decodes the picture as ARGB_8888, or null if it cannot be read (e.g. while being written).
     * From bytes: Robolectric's decodeFile needs --add-opens java.base/java.io on JDK 17.
     */
    fun decode(file: File): Bitmap? {
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        val bitmap = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() ?: return null
        return if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }
}
