package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless holder of fixed UI texts. Each function only emits one Text, so editing a string here
 * changes it on every screen that calls that function.
 */
internal object ComposableSingletonsWarehouseUi {
  @Composable
  public fun LabelQueueSection() {
    LabelQueueContent()
  }

  @Composable
  public fun RowScope.UpArrowLabel() {
    Text(text = "↑")
  }

  @Composable
  public fun RowScope.DownArrowLabel() {
    Text(text = "↓")
  }

  @Composable
  public fun RowScope.RestartConnectionButtonLabel() {
    Text(text = "Verbindung erneut starten")
  }

  @Composable
  public fun PrepareNextBookingPrompt() {
    Text("Weitere Buchung vorbereiten?")
  }

  @Composable
  public fun RowScope.YesAnotherDeliveryLabel() {
    Text("Ja, weitere Lieferung")
  }

  @Composable
  public fun RowScope.CancelLabel() {
    Text("Abbrechen")
  }

  @Composable
  public fun SearchPlaceholder() {
    Text("Artikel, CM-ID, EAN oder Lagerplatz")
  }

  @Composable
  public fun RowScope.MoreFunctionsLabel() {
    Text("⚙ Weitere Funktionen und Gerätestatus")
  }

  @Composable
  public fun RowScope.PairAdminQrLabel() {
    Text("Mit Admin-QR koppeln")
  }

  @Composable
  public fun RowScope.ChaosAiLabel() {
    Text("\uD83E\uDD16 ChaosKI · Hilfe und Unterhaltung")
  }

  @Composable
  public fun RowScope.ContactTeamLabel() {
    Text("\uD83D\uDCAC Team kontaktieren")
  }

  @Composable
  public fun RowScope.PhoneLabel() {
    Text("\uD83D\uDCDE Telefon")
  }

  @Composable
  public fun RowScope.SmsLabel() {
    Text("✉\uFE0F SMS")
  }

  @Composable
  public fun RowScope.ManageBoxLabel() {
    Text("\uD83D\uDCE6 BOX verwalten")
  }

  @Composable
  public fun RowScope.StoreBoxLabel() {
    Text("\uD83C\uDFED BOX einlagern")
  }

  @Composable
  public fun RowScope.DeviceStatusLabel() {
    Text("⚙ Gerätestatus")
  }

  @Composable
  public fun RowScope.CreateNewBoxLabel() {
    Text("Neue BOX erstellen")
  }

  @Composable
  public fun QuantityForBoxPrompt() {
    Text("Menge für die BOX")
  }

  @Composable
  public fun RowScope.AddItemToBoxLabel() {
    Text("Artikel zur BOX hinzufügen")
  }

  @Composable
  public fun RowScope.RefreshLabel() {
    Text("Aktualisieren")
  }

  @Composable
  public fun RowScope.IdentifierOutlinedLabel() {
    Text("Kennung")
  }

  @Composable
  public fun RowScope.NameBrandModelLabel() {
    Text("Name / Marke / Modell")
  }

  /**
   * This has the same text as IdentifierOutlinedLabel but is a separate function, so changing one
   * leaves the other unchanged.
   */
  @Composable
  public fun RowScope.IdentifierButtonLabel() {
    Text("Kennung")
  }

  @Composable
  public fun RowScope.NameBrandModelOutlinedLabel() {
    Text("Name / Marke / Modell")
  }

  @Composable
  public fun RowScope.SearchArticleLabel() {
    Text("Artikel suchen")
  }

  @Composable
  public fun ScannedCodePrompt() {
    Text("Gescannter Code")
  }

  @Composable
  public fun ArticleNameRequiredPrompt() {
    Text("Artikelname (Pflichtfeld)")
  }

  @Composable
  public fun ArticleNumberOptionalPrompt() {
    Text("Artikelnummer / MPN (optional)")
  }

  @Composable
  public fun EanOptionalPrompt() {
    Text("EAN / GTIN (optional)")
  }

  @Composable
  public fun BrandOptionalPrompt() {
    Text("Marke (optional)")
  }

  @Composable
  public fun ModelOptionalPrompt() {
    Text("Modell (optional)")
  }

  @Composable
  public fun DescriptionOptionalPrompt() {
    Text("Beschreibung (optional)")
  }
}
