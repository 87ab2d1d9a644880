/*
 * Maps a tagged product lookup reply onto the activity's scan state. The leading tag picks the
 * branch, and each branch sets the shown product, match list, unknown barcode, last barcode and
 * status text together.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.applyProductLookupResponse(response: String, ean: String) {
    when {
        response.startsWith("PRODUCT_FOUND|") -> {
            val product = parseProductResponse(response)
            // A null parse leaves the search results, unknown barcode and last barcode as they
            // were.
            if (product != null) {
                productResult = product
                searchResults = listOf(product)
                unknownBarcode = ""
                lastBarcode = product.cmId
                scanStatus = "Produkt gefunden"
            } else {
                productResult = null
                scanStatus = "Ungültige Produktantwort"
            }
        }
        response.startsWith("PRODUCT_MATCHES|") -> {
            val matches = parseProductMatches(response)
            searchResults = matches
            productResult = null
            unknownBarcode = ""
            // For example, three matches give the status "3 passende Artikel gefunden".
            scanStatus = if (matches.isEmpty()) "Keine passenden Artikel gefunden" else "${matches.size} passende Artikel gefunden"
        }
        response.startsWith("PRODUCT_NOT_FOUND|") -> {
            productResult = null
            searchResults = emptyList()
            // Only this branch uses ean, storing the scanned code as both the unknown and the last
            // barcode.
            unknownBarcode = ean
            lastBarcode = ean
            scanStatus = "Artikel unbekannt"
        }
        response.startsWith("PRODUCT_ERROR|") -> {
            productResult = null
            searchResults = emptyList()
            unknownBarcode = ""
            // Here lastBarcode holds the error text after the tag, not a barcode.
            lastBarcode = response.removePrefix("PRODUCT_ERROR|")
            scanStatus = "Produktsuche fehlgeschlagen"
        }
        else -> {
            productResult = null
            searchResults = emptyList()
            lastBarcode = response
            scanStatus = "Unerwartete Produktantwort"
        }
    }
}
