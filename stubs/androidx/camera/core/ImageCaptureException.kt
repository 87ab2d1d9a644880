// Stand-in for CameraX's ImageCaptureException, which is not served here: the error a still
// capture reports, with one of the ImageCapture.ERROR_* codes.
package androidx.camera.core

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
