/*
 * Clears the product-creation progress flag when a create call finishes.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.createProductDone() {
    productCreateInProgress = false
}
