/*
 * Stores newly loaded warehouse boxes and, if given, shelves, then writes a count status and
 * resets any box selection whose id is missing from the new list.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.applyWarehouseData(
    boxes: List<WarehouseBox>,
    shelves: List<WarehouseShelf>?,
    loadShelves: Boolean
) {
    warehouseBoxes = boxes
    // A null shelves list keeps the previously loaded shelves.
    shelves?.let { warehouseShelves = it }
    warehouseStatus = if (loadShelves) {
        "✓ ${boxes.size} BOXen und ${shelves?.size ?: 0} Regalfächer geladen"
    } else {
        "✓ ${boxes.size} BOXen geladen"
    }
    if (boxes.none { it.id == selectedBoxId }) {
        selectedBoxId = boxes.firstOrNull { it.status == "PREPARED" }?.id ?: ""
    }
    if (boxes.none { it.id == selectedPutawayBoxId }) {
        selectedPutawayBoxId = boxes.firstOrNull { it.status == "PREPARED" && it.items.isNotEmpty() }?.id ?: ""
    }
}
