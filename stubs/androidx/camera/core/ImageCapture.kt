// Stand-in for CameraX's ImageCapture, which is not served here: takePicture "shoots" the image
// file named by -Dchaosmanager.camera.image (see CameraPicture) and hands it over as an ImageProxy
// on the given executor; without a bound camera or a readable picture it reports onError. The
// capture mode and resolution selector are kept but do not change the picture.
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

class ImageCapture private constructor(val captureMode: Int, val resolutionSelector: ResolutionSelector?) : UseCase() {

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        private var resolutionSelector: ResolutionSelector? = null
        fun setCaptureMode(mode: Int) = apply { captureMode = mode }
        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun build() = ImageCapture(captureMode, resolutionSelector)
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) { image.close() }
        open fun onError(exception: ImageCaptureException) {}
    }

    /**
     * On success the ImageProxy holds an RGBA_8888 StillImage, while an in-memory capture in
     * CameraX hands over a JPEG image.
     */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            val file = CameraPicture.file()
            val bitmap = file?.let(CameraPicture::decode)
            when {
                !bound -> callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
                file == null -> callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED,
                    "No camera picture: -D${CameraPicture.PROPERTY} names no existing file", null))
                bitmap == null -> callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "Unreadable camera picture $file", null))
                else -> callback.onCaptureSuccess(StillImageProxy(bitmap))
            }
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_UNKNOWN = 0
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_INVALID_CAMERA = 4
    }
}
