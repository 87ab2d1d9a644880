/*
 * Bundles a scanned code with the entered product fields; only the category id may be null.
 */
package de.weltetix.chaosmanager.scanner

data class NewProductDraft(
    val code: String,
    val identifierType: String,
    val name: String,
    val articleNumber: String,
    val ean: String,
    val description: String,
    val brand: String,
    val model: String,
    val categoryId: String?,
)
