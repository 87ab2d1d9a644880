/*
 * On-device label reading for product intake, plus a screen for the saved queue of read labels.
 * LabelCamera binds a preview and an ImageCapture to the lifecycle and hands the capture use case
 * back through onReady; that non-null capture is what enables the capture button. A capture runs
 * barcode scanning and then text recognition on the same image. LabelParser merges both results
 * into the remembered entry fields, and saving goes through saveLabelEvidence into
 * LabelQueueStore. LabelQueueContent loads that queue, copies or transfers batches, and removes
 * single rows. Two AtomicBooleans, active and disposed, stop late callbacks from writing state
 * after the screen has left.
 */
package de.weltetix.chaosmanager.scanner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parameters are positional and must stay in the order the caller passes them: model receives the
 * hint field, capturedId the session id and busy the processing flag. If the queue write throws,
 * every field is kept so the user can retry. busy is cleared in finally on both paths.
 */
private suspend fun saveLabelEvidence(context: Context, row: LabelEvidence, status: MutableState<String>, raw: MutableState<String>, savedCodes: MutableState<List<String>>, savedGtinCodes: MutableState<List<String>>, lpn: MutableState<String>, gtin: MutableState<String>, asin: MutableState<String>, model: MutableState<String>, query: MutableState<String>, candidates: MutableState<LabelCandidates?>, capturedId: MutableState<String>, capturedAt: MutableLongState, busy: MutableState<Boolean>) {
    try {
        // The store write runs on Dispatchers.IO so it stays off the main thread; the status line
        // below is reached only when it returns without throwing.
        withContext(Dispatchers.IO) { LabelQueueStore.add(context, row) }
        status.value = "Im Textstapel gespeichert. Noch keine kostenpflichtige Suche gestartet."
        // Runs only after the queue write succeeds: clears every entry field and the candidates,
        // and assigns a fresh random capturedId and capture time.
        raw.value = ""; savedCodes.value = emptyList(); savedGtinCodes.value = emptyList(); lpn.value = ""; gtin.value = ""; asin.value = ""; model.value = ""; query.value = ""; candidates.value = null; capturedId.value = UUID.randomUUID().toString(); capturedAt.longValue = System.currentTimeMillis()
    } catch (e: Exception) { status.value = e.message ?: "Speichern fehlgeschlagen." } finally { busy.value = false }
}

/**
 * initialLpn seeds the LPN field. onLookup gets one identifier, or "NAME:"-prefixed text when no
 * code is present. onUse gets only evidence that passed the LPN and GTIN checks, and onQueue opens
 * the saved queue.
 */
@Composable
fun LabelCaptureContent(
    owner: LifecycleOwner,
    executor: ExecutorService,
    permission: Boolean,
    requestPermission: () -> Unit,
    initialLpn: String,
    onLookup: (String) -> Unit,
    onUse: (LabelEvidence) -> Unit,
    onQueue: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until LabelCamera has bound the camera, which keeps the capture button disabled
    // until then.
    val capture = remember { mutableStateOf<ImageCapture?>(null) }
    // Set when a capture or save starts and cleared when its asynchronous chain ends; while it is
    // true the capture, reset, lookup, use and save buttons are disabled.
    val processing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("Etikett und Typenschild gut lesbar ins Bild halten.") }
    val rawText = remember { mutableStateOf("") }
    // The barcode candidate lists accumulate across several shots of the same article and are
    // emptied only by a new article or a successful save.
    val lpnCandidates = remember { mutableStateOf<List<String>>(emptyList()) }
    val gtinCandidates = remember { mutableStateOf<List<String>>(emptyList()) }
    val lpn = remember { mutableStateOf(initialLpn) }
    val gtin = remember { mutableStateOf("") }
    val asin = remember { mutableStateOf("") }
    // The model-hint field; saveLabelEvidence receives it as its model parameter.
    val hint = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf<LabelCandidates?>(null) }
    // The session id becomes the evidence id, its start the capture time. Both are renewed when a
    // new article is started and after a successful save, so saved records do not share them.
    val sessionId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val startedAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The ML Kit clients are remembered so one instance serves every capture; they are closed in
    // the dispose effect below.
    val textRecognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    val barcodeScanner = remember { BarcodeScanning.getClient() }
    // Both flags change together in onDispose, and every capture callback checks them before
    // touching state.
    val active = remember { AtomicBoolean(true) }
    val disposed = remember { AtomicBoolean(false) }
    // Keyed on Unit, so this runs once, when the content leaves composition.
    DisposableEffect(Unit) { onDispose { active.set(false); disposed.set(true); textRecognizer.close(); barcodeScanner.close() } }

    // Builds a normalized snapshot: LPN and ASIN are trimmed and uppercased with Locale.ROOT so
    // device locale cannot alter letters, e.g. " x00abc " becomes "X00ABC"; rawText is kept
    // untrimmed.
    fun evidence(): LabelEvidence = LabelEvidence(
        id = sessionId.value,
        lpn = lpn.value.trim().uppercase(Locale.ROOT),
        gtin = gtin.value.trim(),
        asin = asin.value.trim().uppercase(Locale.ROOT),
        modelHint = hint.value.trim(),
        query = query.value.trim(),
        rawText = rawText.value,
        capturedAt = startedAt.longValue,
    )

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Die Aufnahme wird lokal gelesen. Es wird kein Bild an einen KI-Dienst geschickt.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The camera is composed only with permission; onError text replaces the status message.
        if (permission) {
            LabelCamera(owner = owner, onReady = { capture.value = it }, onError = { message.value = it })
        } else {
            Button(onClick = requestPermission) { Text("Kameraberechtigung erteilen") }
        }
        // The values read at click time let the result merge with the state from the moment of the
        // shot, so a second label appends to the first.
        Button(
            enabled = permission && capture.value != null && !processing.value,
            onClick = {
                val rawAtStart = rawText.value
                val lpnSnapshot = lpnCandidates.value
                val gtinSnapshot = gtinCandidates.value
                val lpnAtStart = lpn.value
                processing.value = true; message.value = "Etikett wird lokal gelesen …"
                capture.value?.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
                    // Runs on executor. The ImageProxy must be closed on every path: early exit,
                    // missing media, barcode failure, and text-recognition success or failure.
                    override fun onCaptureSuccess(image: ImageProxy) {
                        if (!active.get()) { image.close(); return }
                        val media = image.image
                        // Without a media image nothing can be recognized, so processing ends
                        // here.
                        if (media == null) { image.close(); if (!active.get()) return
                            processing.value = false; message.value = "Aufnahme konnte nicht gelesen werden."; return }
                        // The rotation is passed along so ML Kit reads a sideways label upright.
                        val input = InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees)
                        // Text recognition is started only inside the barcode success listener, so
                        // the image stays open until both recognizers have used it.
                        barcodeScanner.process(input)
                            .addOnSuccessListener(executor) { found ->
                                var barcodeLpn = lpnSnapshot
                                var barcodeGtin = gtinSnapshot
                                found.forEach { item ->
                                    val value = item.rawValue?.trim().orEmpty()
                                    // Each value is tested on its own, so a value passing both
                                    // checks lands in both lists.
                                    if (isLpnCode(value)) barcodeLpn = (barcodeLpn + value).distinct()
                                    if (LabelParser.validGtin(value)) barcodeGtin = (barcodeGtin + value).distinct()
                                }
                                // The guard comes after the pure computation and before the first
                                // state write.
                                if (!active.get() || disposed.get()) {
                                    image.close(); return@addOnSuccessListener
                                }
                                lpnCandidates.value = barcodeLpn
                                gtinCandidates.value = barcodeGtin
                                // If chooseSingle returns a non-blank value, the LPN field is set
                                // back to its click-time value, dropping edits typed during
                                // processing.
                                if (LabelParser.chooseSingle(lpnAtStart, barcodeLpn).isNotBlank()) lpn.value = lpnAtStart
                                textRecognizer.process(input)
                                    .addOnSuccessListener(executor) { text ->
                                        image.close()
                                        if (!active.get() || disposed.get()) return@addOnSuccessListener
                                        // Later labels are appended under a separator line, e.g.
                                        // "A" then "B" gives "A", the separator, then "B".
                                        val nextText = if (rawAtStart.isBlank()) text.text else "${rawAtStart}\n----- weiteres Etikett -----\n${text.text}"
                                        rawText.value = nextText
                                        val parsed = LabelParser.parse(nextText, barcodeLpn, barcodeGtin, lpnAtStart)
                                        candidates.value = parsed
                                        // The LPN field is overwritten only when a non-blank
                                        // choice comes back; otherwise its current value stays.
                                        val bestLpn = LabelParser.chooseSingle(lpnAtStart, barcodeLpn, parsed.lpns)
                                        // The first text-parsed LPN that is also among the
                                        // barcodes, or empty when no barcode LPN exists; e.g.
                                        // parsed ["X1","X2"] with barcodes ["X2"] gives "X2".
                                        val confirmedLpn = parsed.lpns.takeIf { barcodeLpn.isNotEmpty() }?.firstOrNull { it in barcodeLpn }.orEmpty()
                                        if (bestLpn.isNotBlank()) lpn.value = bestLpn
                                        // With a confirmed LPN the barcode GTINs are left out and
                                        // only text GTINs are offered. The GTIN field is always
                                        // overwritten here, even with a blank result.
                                        gtin.value = LabelParser.chooseSingle("", if (confirmedLpn.isNotBlank()) emptyList() else barcodeGtin, parsed.gtins)
                                        asin.value = parsed.asins.firstOrNull().orEmpty()
                                        // Capped at 80 characters, the same limit as the model
                                        // text field.
                                        hint.value = parsed.models.joinToString(" · ").take(80)
                                        // Joins hint, the GTIN (only without a confirmed LPN) and
                                        // the ASIN, dropping blanks; e.g. "AB-12",
                                        // "4006381333931", "" gives "AB-12 4006381333931", capped
                                        // at the field's 240.
                                        query.value = listOf(hint.value, if (confirmedLpn.isBlank()) gtin.value else "", asin.value)
                                            .filter { it.isNotBlank() }.joinToString(" ").take(240)
                                        processing.value = false
                                        // The message follows the fields in priority order: LPN
                                        // first, then GTIN, then neither.
                                        message.value = when {
                                            lpn.value.isNotBlank() -> "LPN und Typenschild ergänzt. Artikel jetzt zuweisen."
                                            gtin.value.isNotBlank() -> "EAN/GTIN und Typenschild ergänzt. LPN bitte bestätigen."
                                            else -> "Typenschild ergänzt. LPN und EAN bitte manuell prüfen."
                                        }
                                    }
                                    .addOnFailureListener(executor) { error ->
                                        image.close()
                                        if (!active.get() || disposed.get()) return@addOnFailureListener
                                        processing.value = false; message.value = "Texterkennung fehlgeschlagen: ${error.message ?: "unbekannter Fehler"}"
                                    }
                            }
                            .addOnFailureListener(executor) { error ->
                                image.close()
                                if (!active.get() || disposed.get()) return@addOnFailureListener
                                processing.value = false
                                message.value = "Code-Erkennung fehlgeschlagen: ${error.message ?: "unbekannter Fehler"}"
                            }
                    }
                    // This path has no ImageProxy, so there is nothing to close.
                    override fun onError(error: ImageCaptureException) {
                        if (!active.get() || disposed.get()) return
                        processing.value = false; message.value = "Kamera nicht verfügbar." }
                })
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (processing.value) "Wird lokal gelesen …" else if (rawText.value.isNotBlank()) "Weiteres Etikett desselben Artikels" else "Etikett aufnehmen") }
        // Clears every field and starts a new session id and time. It is disabled while
        // processing, so a reset cannot interleave with a running capture's writes.
        OutlinedButton(enabled = !processing.value, onClick = {
            rawText.value = ""; lpnCandidates.value = emptyList(); gtinCandidates.value = emptyList()
            lpn.value = ""; gtin.value = ""; asin.value = ""; hint.value = ""; query.value = ""
            candidates.value = null; sessionId.value = UUID.randomUUID().toString(); startedAt.longValue = System.currentTimeMillis()
            message.value = "Neuer Artikel. Etikett und Typenschild aufnehmen."
        }, modifier = Modifier.fillMaxWidth()) { Text("Neuen Artikel beginnen") }
        Text(message.value)
        // Candidate lists are shown only when they hold more than one entry.
        candidates.value?.let { found ->
            if (found.lpns.size > 1) Text("LPN-Kandidaten: ${found.lpns.joinToString(" · ")}")
            if (found.gtins.size > 1) Text("EAN/GTIN-Kandidaten: ${found.gtins.joinToString(" · ")}")
            if (found.models.size > 1) Text("Modellangaben: ${found.models.joinToString(" · ")}")
        }
        OutlinedTextField(lpn.value, { lpn.value = it.take(80) }, label = { Text("LPN") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        // The GTIN input keeps digits only, up to 14, the length of the longest GTIN form.
        OutlinedTextField(gtin.value, { gtin.value = it.filter(Char::isDigit).take(14) }, label = { Text("EAN / GTIN") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(asin.value, { asin.value = it.take(10) }, label = { Text("Amazon-ASIN") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(hint.value, { hint.value = it.take(80) }, label = { Text("Modell aus dem Typenschild") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(query.value, { query.value = it.take(240) }, label = { Text("Prüfbarer Search Terms") }, minLines = 1, maxLines = 3, modifier = Modifier.fillMaxWidth())
        // The raw text field appears only once text exists, and its edits are capped at 6000
        // characters.
        if (rawText.value.isNotBlank()) OutlinedTextField(rawText.value, { rawText.value = it.take(6000) }, label = { Text("Lokal erkannter Text") }, minLines = 2, maxLines = 5, modifier = Modifier.fillMaxWidth())
        // Without GTIN, ASIN or LPN the lookup is marked as a plain name search.
        OutlinedButton(enabled = !processing.value, onClick = { onLookup(gtin.value.ifBlank { asin.value.ifBlank { lpn.value.ifBlank { query.value.ifBlank { hint.value } } } }.ifBlank { message.value = "Bitte eine Kennung ergänzen."; return@OutlinedButton }.let { if (gtin.value.isBlank() && asin.value.isBlank() && lpn.value.isBlank()) "NAME:$it" else it }) }, modifier = Modifier.fillMaxWidth()) { Text("Produktkennung suchen") }
        // Blank LPN or GTIN is accepted; non-blank values must pass their checks, and the LPN is
        // checked first.
        OutlinedButton(enabled = !processing.value, onClick = {
            val value = evidence()
            if (value.lpn.isNotBlank() && !isLpnCode(value.lpn)) message.value = "LPN prüfen."
            else if (value.gtin.isNotBlank() && !LabelParser.validGtin(value.gtin)) message.value = "EAN/GTIN-Prüfziffer stimmt nicht."
            else onUse(value)
        }, modifier = Modifier.fillMaxWidth()) { Text("Diese Angaben verwenden") }
        // processing is set before launch so the button cannot fire twice; saveLabelEvidence
        // clears it in its finally block.
        Button(enabled = !processing.value, onClick = {
            val value = evidence()
            processing.value = true
            scope.launch { saveLabelEvidence(context, value, message, rawText, lpnCandidates, gtinCandidates, lpn, gtin, asin, hint, query, candidates, sessionId, startedAt, processing) }
        }, modifier = Modifier.fillMaxWidth()) { Text("Etikettentext lokal speichern") }
        OutlinedButton(
            onClick = onQueue,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Textstapel anzeigen") }
    }
}

/**
 * Binds the preview and a latency-oriented capture aimed at about 1920×1080 to the back camera.
 * The capture falls back to the closest lower, then higher, resolution, and onReady fires only
 * after a successful bind.
 */
@Composable
private fun LabelCamera(owner: LifecycleOwner, onReady: (ImageCapture) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    // Cleared on dispose so a provider future that completes afterwards does not bind.
    val active = remember { AtomicBoolean(true) }
    // The provider is held so the dispose effect can unbind from it.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Preview and capture are remembered so the same use case instances survive recomposition.
    val preview = remember { Preview.Builder().build() }
    val capture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .setResolutionSelector(ResolutionSelector.Builder().setResolutionStrategy(ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)).build()).build() }
    // runCatching keeps an unbind failure from throwing out of dispose.
    DisposableEffect(owner) { onDispose { active.set(false); runCatching { provider.value?.unbindAll() } } }
    AndroidView(factory = { viewContext: Context ->
        PreviewView(viewContext).apply {
            // The preview surface is connected before the provider binds the use cases.
            preview.setSurfaceProvider(surfaceProvider)
            val future = ProcessCameraProvider.getInstance(viewContext)
            // The listener runs on the main executor, as CameraX binding requires the main thread.
            future.addListener({
                if (!active.get()) return@addListener
                try {
                    // get() does not block here because listeners run only after the future has
                    // completed.
                    provider.value = future.get()
                    // A bind failure, such as a missing back camera, goes to onError and skips
                    // onReady.
                    provider.value?.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                    onReady(capture)
                } catch (e: Exception) {
                    onError("Kamera nicht verfügbar: ${e.message}")
                }
            }, ContextCompat.getMainExecutor(viewContext))
        }
    }, modifier = Modifier.fillMaxWidth().height(230.dp))
}

/**
 * Loads the saved queue once, summarizes it, and offers copy, transfer and removal of entries.
 */
@Composable
fun LabelQueueContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<LabelEvidence>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Loads once on entering composition; on failure the list stays empty and the error is shown.
    LaunchedEffect(Unit) {
        try {
            items.value = withContext(Dispatchers.IO) { loadLabelQueue(context) }
        } catch (e: Exception) {
            message.value = "Textstapel konnte nicht geladen werden: ${e.message}"
        }
    }
    // Each item is keyed by the first non-blank of GTIN, ASIN, query and model hint, uppercased;
    // blank keys are dropped. E.g. two items with the same GTIN and one with only an LPN give 3
    // items and 1 key.
    val keys = items.value.map { it.gtin.ifBlank { it.asin.ifBlank { it.query.ifBlank { it.modelHint } } }.uppercase(Locale.ROOT) }.filter { it.isNotBlank() }.distinct()
    Text("${items.value.size} erfasste Artikel · ${keys.size} unterschiedliche Produktkennungen/Suchtexte", style = MaterialTheme.typography.titleMedium)
    Text("Rohtext bleibt lokal. Kopiert werden nur die geprüften Kennungen und Suchangaben; keine Bilder. Kopieren startet keine KI-Abfrage.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Copying neither sets sending nor changes the queue. The count in the message uses
        // take(count).size, so with 7 items "50 kopieren" reports 7.
        listOf(10,50).forEach { count ->
            OutlinedButton(
                enabled = items.value.isNotEmpty() && !sending.value,
                onClick = {
                    val clipboardPayload = JSONObject().put("schema", "cm-label-text-v1")
                        .put("entries", JSONArray().apply { items.value.take(count).forEach { put(LabelQueueStore.json(it)) } })
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("CM-Textstapel", clipboardPayload.toString()),
                    )
                    message.value = "${items.value.take(count).size} Datensätze als Text kopiert. In CM-Web unter Wareneingang → Textstapel einfügen."
                },
            ) { Text("$count kopieren") }
        }
    }
    // The batch is fixed at click time, so entries loaded later are not part of it.
    listOf(10,50).forEach { count ->
        Button(
            enabled = items.value.isNotEmpty() && !sending.value,
            onClick = {
                val batch = items.value.take(count)
                sending.value = true
                // NonCancellable keeps the archiving running if the screen leaves after the
                // gateway has accepted the batch, so accepted entries are not sent again.
                scope.launch(NonCancellable) { transferLabelQueue(batch, context, items, message, sending) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (sending.value) "Übertragen …" else "$count als Text an CM übertragen") }
    }
    // The message is shown only when it is non-blank.
    if (message.value.isNotBlank()) Text(message.value)
    items.value.forEach { value ->
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
            // The title falls back from LPN to GTIN to ASIN, then to a fixed text.
            Text(value.lpn.ifBlank { value.gtin.ifBlank { value.asin.ifBlank { "Ohne LPN" } } }, style = MaterialTheme.typography.titleSmall)
            // distinct() hides repeats, e.g. a query identical to the GTIN.
            Text(listOf(value.gtin, value.asin, value.modelHint, value.query).filter { it.isNotBlank() }.distinct().joinToString(" · "))
            // The warning appears when no field other than the LPN is filled.
            Text(
                if (value.gtin.isBlank() && value.asin.isBlank() && value.query.isBlank() && value.modelHint.isBlank())
                    "Zusätzliche Produktkennung fehlt; LPN allein wird nicht kostenpflichtig gesucht."
                else "Für Textabgleich vorbereitet.",
            )
            // Sends a one-element list through the same non-cancellable transfer as the batch
            // buttons.
            TextButton(
                enabled = !sending.value,
                onClick = {
                    sending.value = true
                    scope.launch(NonCancellable) { transferLabelQueue(listOf(value), context, items, message, sending) }
                },
            ) { Text("Diesen Artikel an CM übertragen") }
            // Removal runs in the plain composition scope, so it is cancelled if the screen
            // leaves.
            TextButton(
                enabled = !sending.value,
                onClick = { sending.value = true; scope.launch { removeLabelRow(context, value, items, message, sending) } },
            ) { Text("Aus lokalem Stapel entfernen") }
        } }
    }
}
