/*
 * Applies a successful add-to-box result by replacing the box list and reporting the product's
 * cmId and quantity.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.addProductToBoxSuccess(
    boxes: List<WarehouseBox>,
    product: ProductResult,
    quantity: Int
) {
    warehouseBoxes = boxes
    warehouseStatus = "\u2713 ${product.cmId} \u00d7 $quantity zur BOX hinzugef\u00fcgt. Gesamtbestand unver\u00e4ndert."
}
