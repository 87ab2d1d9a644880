/*
 * Compose pages for the stock list, for packing products into boxes and for shelving boxes, all
 * driven by state and actions on MainActivity. BoxPage and PutawayPage reload the warehouse on
 * entering composition and otherwise only show and select boxes and shelves. The changes
 * themselves go through createBox, addProductToBox and placeBox. A box can be shelved while its
 * status is PREPARED and it holds items; other statuses are only listed as text on the putaway
 * page.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun InventoryPage(activity: MainActivity) {
    // Keyed on activity, so the button and the first load share one callback, and a new activity
    // gets a new one.
    val refresh = remember(activity) { RefreshInventoryCallback(activity) }
    var filter by remember { mutableStateOf("") }
    // Loads once when the page enters composition, not on each recomposition.
    LaunchedEffect(Unit) { refresh() }
    with(ComposableSingletonsWarehouseUi) {
        Button(onClick = refresh, enabled = !activity.inventoryLoading) { RefreshLabel() }
        OutlinedTextField(filter, { filter = it.take(80) }, Modifier.fillMaxWidth(), placeholder = { SearchPlaceholder() }, singleLine = true)
    }
    if (activity.inventoryLoading) Text("Bestand wird geladen …")
    if (activity.inventoryError.isNotBlank()) Text(activity.inventoryError)
    // Words match case-insensitively, each in any field, and all are required: "bosch a12" keeps
    // an item whose brand contains Bosch and whose location contains A12. A blank filter yields no
    // words and keeps every item.
    val words = filter.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    activity.inventoryItems
        .filter { item -> words.all { word -> listOf(item.name, item.cmId, item.ean, item.articleNumber, item.brand, item.model, item.location).any { it.contains(word, true) } } }
        .forEach { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleSmall)
                    Text("${item.cmId} · EAN ${item.ean.ifBlank { "–" }} · Art.-Nr. ${item.articleNumber.ifBlank { "–" }}")
                    Text("Lagerplatz ${item.location.ifBlank { "–" }} · Bestand ${item.stock}")
                }
            }
        }
}

@Composable
private fun Choice(selected: Boolean, text: String, onClick: () -> Unit) {
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text("✓ $text") }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
    }
}

/**
 * Example: code B-1, status PREPARED, no location and items of 2 and 3 give "B-1 · PREPARED · 5
 * Stück".
 */
private fun WarehouseBox.describe() =
    "$code · $status${if (locationCode.isNotBlank()) " · $locationCode" else ""} · ${items.sumOf { it.quantity }} Stück"

@Composable
internal fun BoxPage(activity: MainActivity) {
    // Runs once per entry to the page, not on recomposition.
    LaunchedEffect(Unit) { activity.loadWarehouse(true) }
    if (activity.warehouseStatus.isNotBlank()) Text(activity.warehouseStatus)
    with(ComposableSingletonsWarehouseUi) {
        Button(onClick = activity::createBox, enabled = !activity.warehouseLoading) { CreateNewBoxLabel() }
        activity.warehouseBoxes.forEach { box ->
            Choice(box.id == activity.selectedBoxId, box.describe()) { activity.selectedBoxId = box.id }
            box.items.forEach { Text("   ${it.cmId} · ${it.name} × ${it.quantity}") }
        }
        val product = activity.productResult
        if (product == null) {
            Text("Zum Hinzufügen zuerst einen Artikel scannen oder suchen.")
        } else {
            Text("Artikel: ${product.cmId} · ${product.name}")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty or unparsable field counts as 1 for the arrows; down never goes below
                // 1, so from an empty field it gives "1" and up gives "2".
                val quantity = activity.boxQuantity.toIntOrNull() ?: 1
                OutlinedButton(onClick = { activity.boxQuantity = (quantity - 1).coerceAtLeast(1).toString() }) { DownArrowLabel() }
                OutlinedTextField(activity.boxQuantity, { activity.boxQuantity = it.filter(Char::isDigit).take(6) }, Modifier.width(140.dp),
                    label = { QuantityForBoxPrompt() }, singleLine = true)
                OutlinedButton(onClick = { activity.boxQuantity = (quantity + 1).toString() }) { UpArrowLabel() }
            }
            // Needs a selected box and a current product, which comes from the scan or search
            // pages.
            Button(onClick = activity::addProductToBox, enabled = !activity.warehouseLoading && activity.selectedBoxId.isNotBlank()) { AddItemToBoxLabel() }
        }
    }
}

@Composable
internal fun PutawayPage(activity: MainActivity) {
    LaunchedEffect(Unit) { activity.loadWarehouse(true) }
    if (activity.warehouseStatus.isNotBlank()) Text(activity.warehouseStatus)
    Text("BOX wählen", style = MaterialTheme.typography.titleSmall)
    // The same list gates the store button below.
    val ready = activity.warehouseBoxes.filter { it.status == "PREPARED" && it.items.isNotEmpty() }
    ready.forEach { box ->
        Choice(box.id == activity.selectedPutawayBoxId, box.describe()) { activity.selectedPutawayBoxId = box.id }
    }
    Text("Regalfach wählen", style = MaterialTheme.typography.titleSmall)
    activity.warehouseShelves.forEach { shelf ->
        Choice(shelf.id == activity.selectedShelfId, "${shelf.code} · ${shelf.name}") { activity.selectedShelfId = shelf.id }
    }
    with(ComposableSingletonsWarehouseUi) {
        Button(
            onClick = activity::placeBox,
            // Only a box shown above: a new empty or an already placed box may still be selected.
            enabled = !activity.warehouseLoading && ready.any { it.id == activity.selectedPutawayBoxId } && activity.selectedShelfId.isNotBlank(),
        ) { StoreBoxLabel() }
    }
    // Boxes in any other status are shown for information only and cannot be picked.
    activity.warehouseBoxes.filter { it.status != "PREPARED" }.forEach { Text(it.describe()) }
}
