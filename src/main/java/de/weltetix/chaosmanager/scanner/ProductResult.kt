/*
 * Holds a looked-up product's identifiers and details, with stock kept as text.
 */
package de.weltetix.chaosmanager.scanner

data class ProductResult(
    val productId: String,
    val cmId: String,
    val name: String,
    val ean: String,
    val articleNumber: String,
    val brand: String,
    val model: String,
    val stock: String,
)
