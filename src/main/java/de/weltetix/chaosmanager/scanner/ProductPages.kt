/*
 * Compose pages for scanning, searching and creating products. They all read and write state held
 * on MainActivity, so a product picked on one page, or a draft edited on one page, shows on the
 * others at the next recomposition. ScanPage shows either the camera or a permission button. Below
 * it comes either the list of search matches or, once productResult is set, a ProductCard for
 * booking a goods receipt. An unknown barcode or an LPN code seeds newProductDraft and switches to
 * NEW_PRODUCT. There NewProductPage edits the draft and hands it to CreateProductCallback with a
 * derived identifierType.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ScanPage(activity: MainActivity) {
    if (activity.cameraPermission) {
        ScanCamera(activity)
    } else {
        // No camera is bound without the permission; cameraPermission is read on every
        // recomposition, so the page switches to ScanCamera as soon as it becomes true.
        Button(onClick = activity::requestCamera, content = ComposableSingletonsMainActivity.allowCameraLabel)
    }
    if (activity.scanStatus.isNotBlank()) Text(activity.scanStatus, style = MaterialTheme.typography.titleMedium)
    // With lastBarcode 4006381333931 and a blank scanSource this reads "Code: 4006381333931"; a
    // non-blank source is appended after a middle dot.
    if (activity.lastBarcode.isNotBlank()) Text("Code: ${activity.lastBarcode}" + if (activity.scanSource.isBlank()) "" else " · ${activity.scanSource}")
    // The match list and the product card exclude each other: the list only shows while no product
    // is chosen, and picking a match hides it.
    if (activity.productResult == null) ProductMatches(activity)
    activity.productResult?.let { ProductCard(activity, it) }
    // Only the draft's code field is replaced; other fields kept from earlier edits stay as they
    // were.
    if (activity.unknownBarcode.isNotBlank()) {
        Button(
            onClick = {
                activity.newProductDraft = activity.newProductDraft.copy(code = activity.unknownBarcode)
                activity.currentPage = AppPage.NEW_PRODUCT
            },
            content = ComposableSingletonsMainActivity.captureNewProductLabel,
        )
    }
    // LPN assignment is only offered while no product matched; optString gives an empty string for
    // a missing suggestion key, so absent fields clear the draft's values.
    if (activity.lpnCode.isNotBlank() && activity.productResult == null) {
        LpnAssignmentCard(activity.lpnCode) { suggestion ->
            activity.newProductDraft = activity.newProductDraft.copy(
                code = activity.lpnCode,
                name = suggestion.optString("name"),
                ean = suggestion.optString("ean"),
                brand = suggestion.optString("brand"),
                model = suggestion.optString("model"),
            )
            activity.currentPage = AppPage.NEW_PRODUCT
        }
    }
}

@Composable
private fun ProductMatches(activity: MainActivity) {
    // Picking a match makes it the current product, shows its cmId as the last code, clears a
    // stale receipt message and leaves the search page for SCAN.
    activity.searchResults.forEach { product ->
        OutlinedButton(onClick = {
            activity.productResult = product; activity.lastBarcode = product.cmId; activity.receiveStatus = ""; activity.currentPage = AppPage.SCAN
        }, modifier = Modifier.fillMaxWidth()) {
            Text("${product.cmId} · ${product.name} · Bestand ${product.stock}")
        }
    }
}

@Composable
private fun ProductCard(activity: MainActivity, product: ProductResult) {
    // Local to this card and closed again by every button and dismissal of the dialog.
    var confirm by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(product.name, style = MaterialTheme.typography.titleMedium)
            Text("${product.cmId} · EAN ${product.ean.ifBlank { "–" }} · Art.-Nr. ${product.articleNumber.ifBlank { "–" }}")
            if (product.brand.isNotBlank() || product.model.isNotBlank()) Text("${product.brand} ${product.model}".trim())
            Text("Bestand: ${product.stock}")
            // A product in receiptLockedIds has had its receipt booked, so no quantity field or
            // booking button is offered; the only way on is unlockReceipt, reached through the
            // confirm dialog.
            if (product.productId in activity.receiptLockedIds) {
                Text("Wareneingang gebucht. Der Artikel ist für weitere Buchungen gesperrt.")
                OutlinedButton(onClick = { confirm = true }, content = ComposableSingletonsMainActivity.prepareNextDeliveryLabel)
            } else {
                OutlinedTextField(
                    activity.receiveQuantity,
                    { activity.receiveQuantity = it.filter(Char::isDigit).take(6) },
                    label = ComposableSingletonsMainActivity.quantityLabel,
                    singleLine = true,
                )
                // Disabled while a booking runs, so a double tap cannot send a second booking
                // through this button.
                Button(onClick = activity::receiveProduct, enabled = !activity.receiveInProgress) { Text("Wareneingang buchen") }
            }
            if (activity.receiveStatus.isNotBlank()) Text(activity.receiveStatus)
        }
    }
    // Confirming closes the dialog before unlocking, so it does not reappear for the recomposed,
    // unlocked card.
    if (confirm) {
        with(ComposableSingletonsWarehouseUi) {
            AlertDialog(
                onDismissRequest = { confirm = false },
                title = { PrepareNextBookingPrompt() },
                confirmButton = { Button(onClick = { confirm = false; activity.unlockReceipt(product.productId) }) { YesAnotherDeliveryLabel() } },
                dismissButton = { TextButton(onClick = { confirm = false }) { CancelLabel() } },
            )
        }
    }
}

@Composable
internal fun SearchPage(activity: MainActivity) {
    // Mode and query live only in this composition and reset when the page is left.
    var byName by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    with(ComposableSingletonsWarehouseUi) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (byName) {
                OutlinedButton(onClick = { byName = false }) { IdentifierOutlinedLabel() }
                // The filled button marks the active mode, so its click does nothing; only the
                // outlined one switches.
                Button(onClick = {}) { NameBrandModelLabel() }
            } else {
                Button(onClick = {}) { IdentifierButtonLabel() }
                OutlinedButton(onClick = { byName = true }) { NameBrandModelOutlinedLabel() }
            }
        }
        OutlinedTextField(query, { query = it.take(120) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(if (byName) "Name, Marke oder Modell" else "CM-ID, EAN oder Artikelnummer") })
        // A name search is trimmed and prefixed, so "  Bosch  " becomes "NAME:Bosch"; an
        // identifier search is sent untrimmed.
        Button(onClick = { activity.lookupProduct(if (byName) "NAME:${query.trim()}" else query) }, enabled = query.isNotBlank()) { SearchArticleLabel() }
    }
    if (activity.scanStatus.isNotBlank()) Text(activity.scanStatus)
    ProductMatches(activity)
}

@Composable
internal fun NewProductPage(activity: MainActivity) {
    val draft = activity.newProductDraft
    // Every field writes a whole new copy to the activity, so edits survive recomposition and
    // leaving the page.
    fun edit(change: NewProductDraft) { activity.newProductDraft = change }
    with(ComposableSingletonsWarehouseUi) {
        OutlinedTextField(draft.code, { edit(draft.copy(code = it.take(80))) }, Modifier.fillMaxWidth(), label = { ScannedCodePrompt() }, singleLine = true)
        OutlinedTextField(draft.name, { edit(draft.copy(name = it.take(200))) }, Modifier.fillMaxWidth(), label = { ArticleNameRequiredPrompt() })
        OutlinedTextField(draft.articleNumber, { edit(draft.copy(articleNumber = it.take(80))) }, Modifier.fillMaxWidth(), label = { ArticleNumberOptionalPrompt() }, singleLine = true)
        // Digits only, at most 14, the longest GTIN length.
        OutlinedTextField(draft.ean, { edit(draft.copy(ean = it.filter(Char::isDigit).take(14))) }, Modifier.fillMaxWidth(), label = { EanOptionalPrompt() }, singleLine = true)
        OutlinedTextField(draft.brand, { edit(draft.copy(brand = it.take(80))) }, Modifier.fillMaxWidth(), label = { BrandOptionalPrompt() }, singleLine = true)
        OutlinedTextField(draft.model, { edit(draft.copy(model = it.take(80))) }, Modifier.fillMaxWidth(), label = { ModelOptionalPrompt() }, singleLine = true)
        OutlinedTextField(draft.description, { edit(draft.copy(description = it.take(1000))) }, Modifier.fillMaxWidth(), label = { DescriptionOptionalPrompt() })
    }
    Text("Kategorie")
    activity.categories.forEach { category ->
        val chosen = draft.categoryId == category.id
        // Tapping the chosen category again sets it back to null, so having no category is a valid
        // choice.
        val pick = { edit(draft.copy(categoryId = if (chosen) null else category.id)) }
        if (chosen) Button(onClick = pick) { Text("✓ ${category.name}") } else OutlinedButton(onClick = pick) { Text(category.name) }
    }
    Button(
        onClick = {
            val code = draft.code.trim()
            val type = if (LabelParser.validGtin(code)) "ean" else if (isLpnCode(code)) "lpn" else "code"
            CreateProductCallback(activity).invoke(draft.copy(identifierType = type))
        },
        enabled = !activity.productCreateInProgress,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Artikel anlegen") }
    // Shows the outcome written by the create callback.
    if (activity.productCreateStatus.isNotBlank()) Text(activity.productCreateStatus)
}
