/*
 * Clears the warehouse loading flag once loading has ended.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.finishWarehouseLoading() {
    warehouseLoading = false
}
