/*
 * Deletes the row by id, then returns the store's list re-read afterwards.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

suspend fun removeLabelRowFromQueue(context: Context, row: LabelEvidence): List<LabelEvidence> {
    LabelQueueStore.remove(context, setOf(row.id))
    return LabelQueueStore.list(context)
}
