/*
 * Holds fixed Compose fragments that each show one constant German text for the warehouse scanner
 * screens, plus one section that only forwards to LabelQueueContent. Functions with a RowScope
 * receiver can only be called inside a Row-shaped slot, such as a Material3 Button's content
 * lambda; the others fit any composable slot. No state is shared, so calls can happen in any
 * order.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The object has no fields, so each function depends only on its constant text and recomposes on
 * its own.
 */
internal object ComposableSingletonsWarehouseUi {
    @Composable
    fun LabelQueueSection() {
        // Delegates entirely to LabelQueueContent and adds no layout or arguments around it.
        LabelQueueContent()
    }

    @Composable
    fun RowScope.UpArrowLabel() {
        Text(text = "↑")
    }

    @Composable
    fun RowScope.DownArrowLabel() {
        Text(text = "↓")
    }

    @Composable
    fun RowScope.RestartConnectionButtonLabel() {
        Text(text = "Verbindung erneut starten")
    }

    @Composable
    fun PrepareNextBookingPrompt() {
        Text("Weitere Buchung vorbereiten?")
    }

    @Composable
    fun RowScope.YesAnotherDeliveryLabel() {
        Text("Ja, weitere Lieferung")
    }

    @Composable
    fun RowScope.CancelLabel() {
        Text("Abbrechen")
    }

    @Composable
    fun SearchPlaceholder() {
        Text("Artikel, CM-ID, EAN oder Lagerplatz")
    }

    @Composable
    fun RowScope.MoreFunctionsLabel() {
        Text("⚙ Weitere Funktionen und Gerätestatus")
    }

    @Composable
    fun RowScope.PairAdminQrLabel() {
        Text("Mit Admin-QR koppeln")
    }

    @Composable
    fun RowScope.ChaosAiLabel() {
        Text("\uD83E\uDD16 ChaosKI · Hilfe und Unterhaltung")
    }

    @Composable
    fun RowScope.ContactTeamLabel() {
        Text("\uD83D\uDCAC Team kontaktieren")
    }

    @Composable
    fun RowScope.PhoneLabel() {
        Text("\uD83D\uDCDE Telefon")
    }

    @Composable
    fun RowScope.SmsLabel() {
        Text("✉\uFE0F SMS")
    }

    @Composable
    fun RowScope.ManageBoxLabel() {
        Text("\uD83D\uDCE6 BOX verwalten")
    }

    @Composable
    fun RowScope.StoreBoxLabel() {
        Text("\uD83C\uDFED BOX einlagern")
    }

    @Composable
    fun RowScope.DeviceStatusLabel() {
        Text("⚙ Gerätestatus")
    }

    @Composable
    fun RowScope.CreateNewBoxLabel() {
        Text("Neue BOX erstellen")
    }

    @Composable
    fun QuantityForBoxPrompt() {
        Text("Menge für die BOX")
    }

    @Composable
    fun RowScope.AddItemToBoxLabel() {
        Text("Artikel zur BOX hinzufügen")
    }

    @Composable
    fun RowScope.RefreshLabel() {
        Text("Aktualisieren")
    }

    /**
     * Shows the same text as IdentifierButtonLabel, but the two are separate, so editing one text
     * leaves the other unchanged.
     */
    @Composable
    fun RowScope.IdentifierOutlinedLabel() {
        Text("Kennung")
    }

    /**
     * Same text as NameBrandModelOutlinedLabel; keep both in step when changing the wording.
     */
    @Composable
    fun RowScope.NameBrandModelLabel() {
        Text("Name / Marke / Modell")
    }

    @Composable
    fun RowScope.IdentifierButtonLabel() {
        Text("Kennung")
    }

    @Composable
    fun RowScope.NameBrandModelOutlinedLabel() {
        Text("Name / Marke / Modell")
    }

    @Composable
    fun RowScope.SearchArticleLabel() {
        Text("Artikel suchen")
    }

    /**
     * Has no RowScope receiver, so it can fill slots outside a Row, such as a text field's label.
     */
    @Composable
    fun ScannedCodePrompt() {
        Text("Gescannter Code")
    }

    /**
     * The required marker exists only in the text; nothing here enforces that the field is filled.
     */
    @Composable
    fun ArticleNameRequiredPrompt() {
        Text("Artikelname (Pflichtfeld)")
    }

    @Composable
    fun ArticleNumberOptionalPrompt() {
        Text("Artikelnummer / MPN (optional)")
    }

    @Composable
    fun EanOptionalPrompt() {
        Text("EAN / GTIN (optional)")
    }

    @Composable
    fun BrandOptionalPrompt() {
        Text("Marke (optional)")
    }

    @Composable
    fun ModelOptionalPrompt() {
        Text("Modell (optional)")
    }

    @Composable
    fun DescriptionOptionalPrompt() {
        Text("Beschreibung (optional)")
    }
}
