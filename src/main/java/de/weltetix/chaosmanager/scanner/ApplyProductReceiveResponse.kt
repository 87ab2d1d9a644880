/*
 * Applies a product receipt reply. On success it updates the shown stock, adds the product to the
 * receipt-locked set in memory and in shared preferences, and resets the quantity input. Error
 * replies only change the receive status.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

fun MainActivity.applyProductReceiveResponse(response: String, product: ProductResult, quantity: Int) {
    if (response.startsWith("PRODUCT_RECEIVED|")) {
        // Response fields are "KEY:value" pairs separated by '|'
        val fields = response.removePrefix("PRODUCT_RECEIVED|")
            .split("|")
            .mapNotNull { part ->
                val index = part.indexOf(':')
                // Parts with no colon or an empty key are dropped, so "AFTER:12|X" yields only
                // AFTER mapped to 12.
                if (index <= 0) null else part.substring(0, index) to part.substring(index + 1)
            }
            .toMap()
        // Without an AFTER field the product's previous stock is kept.
        val stockAfter = fields["AFTER"] ?: product.stock
        productResult = product.copy(stock = stockAfter)
        receiptLockedIds = receiptLockedIds + product.productId
        getSharedPreferences("scanner_state", Context.MODE_PRIVATE)
            .edit()
            .putStringSet("receipt_locked_product_ids", receiptLockedIds)
            .apply()
        receiveQuantity = "1"
        receiveStatus = "Wareneingang gebucht: +$quantity Stück"
    } else if (response.startsWith("PRODUCT_RECEIVE_ERROR|")) {
        receiveStatus = response.removePrefix("PRODUCT_RECEIVE_ERROR|")
    } else {
        receiveStatus = "Unbekannte Serverantwort"
    }
}
