/*
 * Books a box onto a shelf through warehouseRequest, then reloads the box list and publishes it
 * with a status message on the main dispatcher. Any failure becomes an error status, and
 * warehouseLoading is cleared whether the request succeeds or fails.
 */
package de.weltetix.chaosmanager.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.placeBoxRequest(
    boxId: String,
    shelfId: String,
) {
    try {
        val request = JSONObject()
            .put("box_id", boxId)
            .put("location_id", shelfId)

        val placeResponse = warehouseRequest("BOX_PLACE:$request")

        // A reply without the BOX_PLACED| prefix counts as failure; the text after
        // BOX_PLACE_ERROR| becomes the message, or a default if blank.
        if (!placeResponse.startsWith("BOX_PLACED|")) {
            throw IllegalStateException(
                placeResponse.removePrefix("BOX_PLACE_ERROR|").ifBlank {
                    "BOX konnte nicht eingelagert werden"
                },
            )
        }

        val listResponse = warehouseRequest("BOX_LIST")

        // The placement is already booked at this point, so a failed refresh gets its own message.
        if (!listResponse.startsWith("BOX_LIST|")) {
            throw IllegalStateException(
                "Einlagerung wurde gebucht, aber die BOX-Liste konnte nicht aktualisiert werden",
            )
        }

        val boxes = parseWarehouseBoxes(
            listResponse.removePrefix("BOX_LIST|"),
        )

        // If the box is absent from the refreshed list, the status text falls back to "BOX".
        val placedBox = boxes.firstOrNull { box ->
            box.id == boxId
        }

        withContext(Dispatchers.Main) {
            warehouseBoxes = boxes
            warehouseStatus =
                "✓ ${placedBox?.code ?: "BOX"} wurde eingelagert. " +
                    "Gesamtbestand bleibt unverändert."
        }
    } catch (exception: Exception) {
        withContext(Dispatchers.Main) {
            warehouseStatus = "Einlagerung fehlgeschlagen: ${exception.message.orEmpty()}"
        }
    } finally {
        withContext(Dispatchers.Main) {
            warehouseLoading = false
        }
    }
}
