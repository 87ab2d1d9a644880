/*
 * Shows a failed box creation in the warehouse status, with the exception message.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.createBoxError(e: Exception) {
    warehouseStatus = "BOX konnte nicht erstellt werden: ${e.message.orEmpty()}"
}
