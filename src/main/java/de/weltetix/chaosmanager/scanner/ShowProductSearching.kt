/*
 * Sets the scan status shown while a product lookup runs.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.showProductSearching() {
    scanStatus = "Produkt wird gesucht..."
}
