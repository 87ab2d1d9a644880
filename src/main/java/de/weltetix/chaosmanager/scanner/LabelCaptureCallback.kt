/*
 * Runs text recognition and barcode scanning on one captured camera frame. It merges the results
 * with earlier captures of the same article, unless this photo shows a different LPN. It then
 * publishes the parsed candidates and a German status message to Compose state on the main thread.
 * Both recognizers run at once, and their joint completion listener runs on the given executor
 * before posting UI updates to the main executor. The shared running flag marks work in flight,
 * and the alive flag stops state writes after disposal and tells the listener to close the
 * recognizers itself.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class LabelCaptureCallback(
    private val reader: TextRecognizer,
    private val barcodeReader: BarcodeScanner,
    private val running: AtomicBoolean,
    private val executor: ExecutorService,
    private val context: Context,
    private val expectedLpn: String,
    private val previousText: String,
    private val previousCodes: List<String>,
    private val previousGtins: List<String>,
    private val alive: AtomicBoolean,
    private val previousQuery: String,
    private val rawState: MutableState<String>,
    private val savedCodesState: MutableState<List<String>>,
    private val savedGtinCodesState: MutableState<List<String>>,
    private val candidatesState: MutableState<LabelCandidates>,
    private val capturedIdState: MutableState<String>,
    private val capturedAtState: MutableLongState,
    private val lpnState: MutableState<String>,
    private val gtinState: MutableState<String>,
    private val asinState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(proxy: ImageProxy) {
        // Declared outside the try so the catch block can still recycle a bitmap that was
        // converted before a later step threw.
        var bitmap: Bitmap? = null
        try {
            bitmap = proxy.toBitmap()
            val image = InputImage.fromBitmap(bitmap, proxy.imageInfo.rotationDegrees)
            val task = reader.process(image)
            val barcodeTask = barcodeReader.process(image)
            // While this flag is true, LabelCaptureDisposable leaves the recognizers open, so the
            // listener below can still use them and close them if needed.
            running.set(true)
            // A val copy is needed because the lambda cannot capture the reassignable bitmap var.
            val bitmapToDispose = bitmap
            Tasks.whenAllComplete(task, barcodeTask).addOnCompleteListener(executor) {
                // A failed task yields empty text or an empty list, so barcodes still count when
                // OCR fails, and OCR text still counts when barcode scanning fails.
                val text =
                    if (task.isSuccessful) task.result.text else ""
                val codes = if (barcodeTask.isSuccessful) barcodeTask.result.mapNotNull { it.rawValue } else emptyList()
                // Only EAN-13, EAN-8 and UPC-A values are treated as GTIN codes; every other
                // format goes only into codes.
                val gtinCodes = if (barcodeTask.isSuccessful) {
                    barcodeTask.result
                        .filter { it.format in setOf(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A) }
                        .mapNotNull { it.rawValue }
                } else {
                    emptyList()
                }
                // This photo is parsed on its own only to detect a conflicting LPN; the published
                // candidates come from the merged input.
                val currentCandidates = LabelParser.parse(text, codes, gtinCodes)
                // Drops every non-alphanumeric character, so "ab-12 3" becomes "ab123", which the
                // next line compares ignoring case.
                val cleanExpectedLpn = expectedLpn.replace(Regex("[^A-Z0-9]", RegexOption.IGNORE_CASE), "")
                // A different LPN on this photo means a new article, so earlier results are not merged in.
                val conflict = expectedLpn.isNotBlank() && currentCandidates.lpns.any { !it.equals(cleanExpectedLpn, true) }
                // Without a conflict, blank parts are dropped before joining, so a previous text
                // of "" and a new text of "X" give "X" with no leading newline.
                val combinedText = if (conflict) text else listOf(previousText, text).filter { it.isNotBlank() }.joinToString("\n")
                // distinct keeps the first occurrence, so previously saved codes stay ahead of new
                // ones.
                val combinedCodes = if (conflict) codes else (previousCodes + codes).distinct()
                val combinedGtinCodes = if (conflict) gtinCodes else (previousGtins + gtinCodes).distinct()
                val candidates = LabelParser.parse(combinedText, combinedCodes, combinedGtinCodes)
                // The frame and bitmap are released before the main-thread post, which only reads
                // the values derived above.
                proxy.close()
                bitmapToDispose.recycle()
                running.set(false)
                ContextCompat.getMainExecutor(context).execute {
                    if (alive.get()) {
                        rawState.value = combinedText.take(6000)
                        savedCodesState.value = combinedCodes
                        savedGtinCodesState.value = combinedGtinCodes
                        candidatesState.value = candidates
                        capturedIdState.value = UUID.randomUUID().toString()
                        capturedAtState.longValue = System.currentTimeMillis()
                        // One LPN fills the field. Several LPNs blank it so the user can choose.
                        // With none, expectedLpn is kept: lpns [] and expectedLpn "X1" give "X1".
                        lpnState.value =
                            when {
                                conflict -> ""
                                else -> candidates.lpns.singleOrNull() ?: if (candidates.lpns.isEmpty()) expectedLpn else ""
                            }
                        gtinState.value = candidates.gtins.singleOrNull().orEmpty()
                        asinState.value = candidates.asins.singleOrNull().orEmpty()
                        modelState.value = candidates.models.singleOrNull().orEmpty()
                        queryState.value =
                            if (conflict) {
                                ""
                            } else {
                                // This falls back from the existing query to the parser hint, then
                                // to the model. It reads modelState after that state was assigned
                                // just above, so the two assignments must stay in this order.
                                previousQuery.ifBlank { candidates.queryHint.ifBlank { modelState.value } }
                            }
                        // The first matching case wins. The "nothing readable" check uses only
                        // this photo's text and codes, not the merged ones.
                        statusState.value = when {
                            conflict -> "Der LPN dieses Fotos weicht vom bisherigen Artikel ab. LPN prüfen oder mit „Nächster Artikel“ neu beginnen."
                            !task.isSuccessful -> "Texterkennung fehlgeschlagen. Barcodes wurden soweit möglich gelesen; bitte erneut aufnehmen."
                            // Takes the largest of the LPN, GTIN and ASIN counts; counts of 1, 2
                            // and 0 give 2, which selects the multiple-identifiers message.
                            candidates.lpns.count().coerceAtLeast(candidates.gtins.count()).coerceAtLeast(candidates.asins.count()) > 1 ->
                                "Mehrere Kennungen erkannt. Bitte die richtige Kennung auswählen bzw. ins Feld übernehmen."
                            text.isBlank() && codes.isEmpty() -> "Nichts lesbar. Etikett näher und schärfer aufnehmen."
                            else -> "Lokal gelesen. Angaben prüfen und Suchtext bei Bedarf ergänzen."
                        }
                        busyState.value = false
                    }
                }
                // If dispose ran while running was still true, it skipped closing, so the
                // recognizers are closed here instead.
                if (!alive.get()) {
                    reader.close()
                    barcodeReader.close()
                }
            }
        } catch (e: Exception) {
            // Reached when conversion or task setup throws; no completion listener exists then, so
            // the frame and bitmap are released here.
            proxy.close()
            bitmap?.recycle()
            ContextCompat.getMainExecutor(context).execute {
                if (alive.get()) {
                    busyState.value = false
                    statusState.value = "Aufnahme konnte nicht gelesen werden: ${e.message}"
                }
            }
        }
    }
    /**
     * No frame or recognizer work exists on this path, so only the busy flag and the status
     * message are updated.
     */
    override fun onError(error: ImageCaptureException) {
        ContextCompat.getMainExecutor(context).execute {
            if (alive.get()) {
                busyState.value = false
                statusState.value = "Kameraaufnahme fehlgeschlagen: ${error.message}"
            }
        }
    }
}
