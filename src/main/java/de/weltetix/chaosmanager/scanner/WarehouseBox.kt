/*
 * Immutable box record that ties a box code and status to its location, by id and code, and to its
 * item lines.
 */
package de.weltetix.chaosmanager.scanner

data class WarehouseBox(
    val id: String,
    val code: String,
    val status: String,
    val locationId: String,
    val locationCode: String,
    val items: List<WarehouseBoxItem>,
)
