package de.weltetix.chaosmanager.scanner

fun MainActivity.showProductSearching() {
    // scanType carries user-facing status text here, not a barcode type.
    scanType = "Produkt wird gesucht..."
}
