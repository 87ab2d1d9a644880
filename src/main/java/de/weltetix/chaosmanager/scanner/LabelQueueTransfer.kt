/*
 * Uploads the selected records off the main thread; only if the accepted count equals the
 * selection size does it run the two-argument transferLabelQueue overload and show its returned
 * list.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun transferLabelQueue(
    selected: List<LabelEvidence>,
    context: Context,
    rows: MutableState<List<LabelEvidence>>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val accepted = withContext(Dispatchers.IO) { uploadLabelQueue(context, selected) }
        // With 5 selected and 4 accepted, require throws, skipping the local step and reporting
        // its message.
        require(accepted == selected.size) { "Übertragung wurde nicht vollständig bestätigt. Daten bleiben lokal." }
        val fresh = withContext(Dispatchers.IO) { transferLabelQueue(context, selected) }
        setLabelRows(rows, fresh)
        setLabelStatus(status, "$accepted Datensätze in CM übertragen. Noch keine KI-Abfrage gestartet; lokaler Rohtext bleibt im privaten Archiv.")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        setLabelStatus(status, error.message ?: "Übertragung fehlgeschlagen. Daten bleiben lokal.")
    } finally {
        setLabelBusy(busy, false)
    }
}
