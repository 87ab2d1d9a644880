/*
 * Removes one record from the queue store on the IO dispatcher and hands the refreshed list to
 * rows; failures go to status, and busy is set false whatever happens.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeLabelRow(
    context: Context,
    row: LabelEvidence,
    rows: MutableState<List<LabelEvidence>>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val fresh = withContext(Dispatchers.IO) { removeLabelRowFromQueue(context, row) }
        setLabelRows(rows, fresh)
    } catch (error: Exception) {
        // Rows keep their old list on failure.
        setLabelStatus(status, error.message ?: "Entfernen fehlgeschlagen.")
    } finally {
        setLabelBusy(busy, false)
    }
}
