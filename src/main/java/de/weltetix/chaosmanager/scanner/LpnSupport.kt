/*
 * Accepts a trimmed value of at most 80 characters: LPN, then letters, digits, spaces or hyphens,
 * in any case.
 */
package de.weltetix.chaosmanager.scanner

fun isLpnCode(value: String) = value.trim().length <= 80 && Regex("(?i)^LPN[0-9A-Z -]+$").matches(value.trim())
