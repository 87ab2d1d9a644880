/*
 * One content line of a WarehouseBox, pairing product identifiers and a name with an integer
 * quantity.
 */
package de.weltetix.chaosmanager.scanner

data class WarehouseBoxItem(
    val productId: String,
    val cmId: String,
    val name: String,
    val quantity: Int,
)
