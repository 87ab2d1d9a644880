/*
 * Reports a failed warehouse load, appending the exception message, or nothing if it is null.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.showWarehouseLoadError(e: Exception) {
    warehouseStatus = "Lagerdaten konnten nicht geladen werden: ${e.message ?: ""}"
}
