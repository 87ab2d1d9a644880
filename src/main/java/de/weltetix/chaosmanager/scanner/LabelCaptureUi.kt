package de.weltetix.chaosmanager.scanner

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * On failure every field keeps its entered value and the exception message, or a fallback, becomes
 * the status; busy is reset on both paths.
 */
private suspend fun saveLabelEvidence(context: Context, row: LabelEvidence, status: androidx.compose.runtime.MutableState<String>, raw: androidx.compose.runtime.MutableState<String>, savedCodes: androidx.compose.runtime.MutableState<List<String>>, savedGtinCodes: androidx.compose.runtime.MutableState<List<String>>, lpn: androidx.compose.runtime.MutableState<String>, gtin: androidx.compose.runtime.MutableState<String>, asin: androidx.compose.runtime.MutableState<String>, model: androidx.compose.runtime.MutableState<String>, query: androidx.compose.runtime.MutableState<String>, candidates: androidx.compose.runtime.MutableState<LabelCandidates?>, capturedId: androidx.compose.runtime.MutableState<String>, busy: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) { LabelQueueStore.add(context, row) }
        status.value = "Im Textstapel gespeichert. Noch keine kostenpflichtige Suche gestartet."
        // Runs only after the queue write succeeds: clears every entry field and the candidates,
        // and assigns a fresh random capturedId.
        raw.value = ""; savedCodes.value = emptyList(); savedGtinCodes.value = emptyList(); lpn.value = ""; gtin.value = ""; asin.value = ""; model.value = ""; query.value = ""; candidates.value = null; capturedId.value = UUID.randomUUID().toString()
    } catch (e: Exception) { status.value = e.message ?: "Speichern fehlgeschlagen." } finally { busy.value = false }
}
