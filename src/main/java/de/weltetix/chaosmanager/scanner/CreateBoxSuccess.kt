/*
 * Stores the refreshed boxes and selects the new box for both general use and putaway.
 */
package de.weltetix.chaosmanager.scanner

import org.json.JSONObject

internal fun MainActivity.createBoxSuccess(boxes: List<WarehouseBox>, id: String?, created: JSONObject) {
    warehouseBoxes = boxes
    // A null id throws here, after the box list is already replaced.
    selectedBoxId = id!!
    selectedPutawayBoxId = id
    warehouseStatus = "\u2713 ${created.optString("code")} wurde erstellt. Bestand bleibt unver\u00e4ndert."
}
