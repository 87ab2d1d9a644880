/*
 * Loads the stored label queue through LabelQueueStore.list for the given context.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

suspend fun loadLabelQueue(context: Context): List<LabelEvidence> = LabelQueueStore.list(context)
