/*
 * A DisposableEffectResult whose dispose clears the shared active flag so pending camera callbacks
 * stop. It then unbinds the preview and capture use cases if a provider was obtained, and reports
 * null to onReady.
 */
package de.weltetix.chaosmanager.scanner

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

private class LabelCameraDisposable(
    private val active: AtomicBoolean,
    private val provider: MutableState<ProcessCameraProvider?>,
    private val preview: Preview,
    private val shot: ImageCapture,
    private val onReady: (ImageCapture?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        active.set(false)
        provider.value?.unbind(preview, shot)
        onReady(null)
    }
}
