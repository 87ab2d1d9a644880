// Stand-in for CameraX's CameraSelector, which is not served here: the stand-in camera has only a
// back lens, so DEFAULT_BACK_CAMERA is the one selector there is.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
