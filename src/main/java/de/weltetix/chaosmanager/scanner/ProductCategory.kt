package de.weltetix.chaosmanager.scanner

/** A product category offered by the gateway for new products. */
data class ProductCategory(val id: String, val name: String)
