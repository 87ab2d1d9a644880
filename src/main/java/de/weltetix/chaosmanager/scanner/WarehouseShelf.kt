/*
 * Immutable shelf record of three strings, with value-based equality and copy from being a data
 * class.
 */
package de.weltetix.chaosmanager.scanner

data class WarehouseShelf(
    val id: String,
    val code: String,
    val name: String,
)
