/*
 * Immutable value for one team message, with every field, including createdAt and trollMode, held
 * as a String.
 */
package de.weltetix.chaosmanager.scanner

data class TeamMessage(
    val id: String,
    val senderId: String,
    val senderLabel: String,
    val body: String,
    val trollMode: String,
    val createdAt: String,
)
