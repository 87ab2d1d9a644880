// Stand-in for CameraX's Preview, which is not served here: once bound, it hands the camera
// picture (the file named by -Dchaosmanager.camera.image) to its SurfaceProvider on the main
// thread, so a PreviewView shows what the camera "sees". No live stream.
package androidx.camera.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class Preview private constructor() : UseCase() {

    class Builder {
        fun build() = Preview()
    }

    fun interface SurfaceProvider {
        /**
         * CameraX's SurfaceRequest asks the provider for a Surface to render the stream into; here
         * the request carries one finished Bitmap.
         */
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        if (bound) show()
    }

    override fun onBind() = show()

    private fun show() {
        val provider = surfaceProvider ?: return
        val frame = CameraPicture.file()?.let(CameraPicture::decode) ?: return
        Handler(Looper.getMainLooper()).post {
            if (bound && surfaceProvider === provider) provider.onSurfaceRequested(SurfaceRequest(frame))
        }
    }
}

/** What a preview surface is asked to show: here the still camera picture itself. */
class SurfaceRequest internal constructor(val frame: Bitmap)
