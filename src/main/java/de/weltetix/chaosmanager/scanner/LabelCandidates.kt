package de.weltetix.chaosmanager.scanner

/** Identifier candidates read from a label, with an optional query hint. */
data class LabelCandidates(
    val lpns: List<String>,
    val gtins: List<String>,
    val asins: List<String>,
    val models: List<String>,
    val queryHint: String = "",
)
