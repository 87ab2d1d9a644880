/*
 * Clears the warehouse loading flag once a box-creation call finishes.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.createBoxDone() {
    warehouseLoading = false
}
