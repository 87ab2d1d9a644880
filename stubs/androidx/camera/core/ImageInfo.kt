// Stand-in for CameraX's ImageInfo, which is not served here: the metadata of one frame.
package androidx.camera.core

/**
 * Only rotation and timestamp are here; CameraX's ImageInfo also has a tag bundle, a
 * sensor-to-buffer matrix and populateExifData.
 */
interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
}
