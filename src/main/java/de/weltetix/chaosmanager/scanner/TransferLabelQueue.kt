/*
 * Marks the selected entries as transferred in LabelQueueStore, then returns the freshly listed
 * queue.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

suspend fun transferLabelQueue(context: Context, selected: List<LabelEvidence>): List<LabelEvidence> {
    LabelQueueStore.transferred(context, selected)
    return LabelQueueStore.list(context)
}
