/*
 * Clears the warehouse loading flag once an add-to-box call finishes.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.addProductToBoxDone() {
    warehouseLoading = false
}
