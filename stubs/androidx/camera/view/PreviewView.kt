// Stand-in for CameraX's PreviewView, which is not served here: a FrameLayout whose
// surfaceProvider shows the still camera picture a bound Preview hands it (see Preview).
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * The picture is always center-cropped, and unlike CameraX's PreviewView the scale type cannot
     * be changed.
     */
    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        setBackgroundColor(Color.BLACK)
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { request -> picture.setImageBitmap(request.frame) }
}
