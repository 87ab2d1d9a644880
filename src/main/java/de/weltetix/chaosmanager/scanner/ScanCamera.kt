/*
 * Binds a CameraX preview and an image analysis to the activity's lifecycle and runs each frame
 * through an ML Kit barcode scanner. Frames are analysed on activity.cameraExecutor, keeping only
 * the latest. Results and the provider callback run on the main executor, so activity state is
 * only written from the main thread. The remembered scanner, analysis and provider are released in
 * onDispose when the page leaves composition.
 */
package de.weltetix.chaosmanager.scanner

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/** The camera of the SCAN page: every code it reads goes to handleScan, the same code again only after 3 s out of view. */
@Composable
internal fun ScanCamera(activity: MainActivity) {
    val scanner = remember { BarcodeScanning.getClient() }
    val analysis = remember { ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build() }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Last code read and when, in epoch milliseconds; it starts empty, and a code is never blank,
    // so the first code is always handled.
    val last = remember { mutableStateOf("" to 0L) }
    DisposableEffect(Unit) {
        onDispose {
            analysis.clearAnalyzer()
            // provider is still null if the camera future never completed, and then nothing is
            // unbound.
            runCatching { provider.value?.unbindAll() }
            scanner.close()
        }
    }
    AndroidView(factory = { context ->
        PreviewView(context).apply {
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(surfaceProvider)
            val main = ContextCompat.getMainExecutor(context)
            analysis.setAnalyzer(activity.cameraExecutor, ImageAnalysis.Analyzer { proxy ->
                val media = proxy.image
                // Every frame must be closed or CameraX delivers no further ones; with
                // KEEP_ONLY_LATEST the next frame waits for this close.
                if (media == null) {
                    proxy.close()
                    return@Analyzer
                }
                scanner.process(InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees))
                    .addOnSuccessListener(main) { codes ->
                        val code = codes.firstNotNullOfOrNull { it.rawValue?.trim()?.takeIf(String::isNotBlank) } ?: return@addOnSuccessListener
                        // Example: code A handled at 0 ms and seen again at 2500 ms is skipped,
                        // and the time is renewed to 2500; it is handled again only if it is next
                        // seen after 5500 ms.
                        val now = System.currentTimeMillis()
                        // Every sighting renews the time, so a code held in view is handled once.
                        val seen = code == last.value.first && now - last.value.second < 3000
                        last.value = code to now
                        if (!seen) activity.handleScan(code, false)
                    }
                    .addOnCompleteListener(main) { proxy.close() }
            })
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    provider.value = future.get()
                    // Preview and analysis are bound together to the activity, so the camera
                    // follows its lifecycle; a failure shows as scanStatus on the SCAN page.
                    future.get().bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (e: Exception) {
                    activity.scanStatus = "Kamera nicht verfügbar: ${e.message}"
                }
            }, main)
        }
    }, modifier = Modifier.fillMaxWidth().height(230.dp))
}
