/*
 * Holds one inventory article's identifiers, descriptive fields, storage location and stock count.
 */
package de.weltetix.chaosmanager.scanner

data class InventoryItem(
    val id: String,
    val cmId: String,
    val name: String,
    val articleNumber: String,
    val ean: String,
    val brand: String,
    val model: String,
    val location: String,
    val stock: Int
)
