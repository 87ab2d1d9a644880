/*
 * Shows a failed add-to-box call in the warehouse status text.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.addProductToBoxError(e: Exception) {
    // A null exception message becomes empty text.
    warehouseStatus = "Artikel konnte nicht hinzugef\u00fcgt werden: ${e.message.orEmpty()}"
}
