package de.weltetix.chaosmanager.scanner

/**
 * File-private; two lines are equal when both role and content match.
 */
private data class AiLine(val role: String, val content: String)
