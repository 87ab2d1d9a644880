package de.weltetix.chaosmanager.scanner

/**
 * Two lines are equal when both role and content match.
 */
internal data class AiLine(val role: String, val content: String)
