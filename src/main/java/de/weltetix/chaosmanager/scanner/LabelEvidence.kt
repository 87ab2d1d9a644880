/*
 * Holds one captured label's codes and text, defaulting to a random UUID id and the current
 * epoch-millisecond time.
 */
package de.weltetix.chaosmanager.scanner

import java.util.UUID

data class LabelEvidence(
    val id: String = UUID.randomUUID().toString(),
    val lpn: String = "",
    val gtin: String = "",
    val asin: String = "",
    val modelHint: String = "",
    val query: String = "",
    val rawText: String = "",
    val capturedAt: Long = System.currentTimeMillis(),
)
