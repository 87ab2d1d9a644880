/*
 * Marks the capture screen as gone and closes both recognizers right away, unless a capture is
 * still running; in that case, LabelCaptureCallback's completion listener closes them.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.atomic.AtomicBoolean

class LabelCaptureDisposable(
    private val alive: AtomicBoolean,
    private val running: AtomicBoolean,
    private val reader: TextRecognizer,
    private val barcodeReader: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        alive.set(false)
        if (!running.get()) {
            reader.close()
            barcodeReader.close()
        }
    }
}
