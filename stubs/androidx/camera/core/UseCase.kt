// Stand-in for CameraX's UseCase, which is not served here: the common base of Preview,
// ImageCapture and ImageAnalysis; ProcessCameraProvider marks a use case bound or unbound.
package androidx.camera.core

abstract class UseCase internal constructor() {
    @Volatile
    internal var bound = false
        private set

    internal fun attach() { bound = true; onBind() }
    internal fun detach() { bound = false; onUnbind() }

    internal open fun onBind() {}
    internal open fun onUnbind() {}
}
