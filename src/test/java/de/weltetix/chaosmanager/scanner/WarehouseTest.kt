/*
 * Drives the inventory and BOX pages: listing and filtering stock, creating boxes, adding the
 * looked-up product to a chosen box, placing a box on a shelf, and showing the gateway's refusals
 * and an unreachable gateway. A test first looks up a product, because the box actions work on the
 * product shown. Navigation always starts from the home page. Warehouse calls run in the
 * background, so each step waits until warehouseLoading is false and the expected text is shown.
 * Boxes are told apart by their code in list lines such as "code · PREPARED · 2 Stück".
 */
package de.weltetix.chaosmanager.scanner

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WarehouseTest : AppDriver() {
    /**
     * Goes back to Start unless it is already there, then clicks each label in order, so paths are
     * always given from the home page.
     */
    private fun open(vararg path: String) {
        if (activity.currentPage != AppPage.HOME) click("⌂ Start")
        path.forEach(::click)
    }

    /**
     * Ready only once the shelves are reported loaded, so the box lists are filled before a test
     * reads them.
     */
    private fun openBoxPage() = open("⚙ Weitere Funktionen und Gerätestatus", "\uD83D\uDCE6 BOX verwalten").also { ready("Regalfächer geladen") }

    /**
     * Requires both conditions, so a text shown while a request is still running does not end the
     * wait.
     */
    private fun ready(text: String) = waitFor(text) { !activity.warehouseLoading && shows(text) }

    /**
     * Waits until the shown product has exactly this CM-ID, so a product still shown from before
     * does not end the wait; code must therefore be a CM-ID.
     */
    private fun lookUp(code: String): ProductResult {
        activity.handleScan(code, false)
        waitFor("product $code") { activity.productResult?.cmId == code }
        return activity.productResult!!
    }

    /** Creates a box on the BOX page; the app selects it. */
    private fun newBox(): WarehouseBox {
        // The ids known before the click: the new box is the selected id not among them, because
        // the app selects a box it creates.
        val known = activity.warehouseBoxes.map { it.id }
        click("Neue BOX erstellen")
        waitFor("new box") { !activity.warehouseLoading && activity.selectedBoxId.isNotBlank() && activity.selectedBoxId !in known }
        return activity.warehouseBoxes.single { it.id == activity.selectedBoxId }
    }

    /**
     * single fails if no line or several lines match, and endsWith still matches a line that the
     * selected box starts with "✓ ".
     */
    private fun boxLine(box: WarehouseBox, rest: String) = texts().single { it.endsWith("${box.code} · $rest") }

    @Test
    fun inventoryShowsStockAndNarrowsByFilter() {
        launch(); pair()
        open("▤ Bestand")
        waitForText("CM-000001 · EAN 4006381333931 · Art.-Nr. BO-GSR18V")
        assertTrue(shows("Verlängerungskabel 10 m"))
        // The lower-case filter must match location R1-A2 and hide products stored elsewhere, such
        // as Akkuschrauber 18V.
        type("Artikel, CM-ID, EAN oder Lagerplatz", "r1-a2")
        assertTrue(shows("Lagerplatz R1-A2 · Bestand"))
        assertFalse(texts().toString(), shows("Akkuschrauber 18V"))
    }

    @Test
    fun boxPageCreatesTwoBoxesAndAddsTheProductToTheChosenOne() {
        launch(); pair()
        lookUp("CM-000001")
        openBoxPage()
        val first = newBox()
        val second = newBox()
        // Chooses the first box although the second was created last, so the product must go to
        // the chosen box and not the newest one.
        click(boxLine(first, "PREPARED · 0 Stück"))
        type("Menge für die BOX", "2")
        click("Artikel zur BOX hinzufügen")
        // Adding to a box must leave the total stock unchanged.
        ready("✓ CM-000001 × 2 zur BOX hinzugefügt. Gesamtbestand unverändert.")
        assertTrue(texts().toString(), shows("✓ ${first.code} · PREPARED · 2 Stück") && shows("CM-000001 · Akkuschrauber 18V × 2"))
        // The other box keeps its 0 pieces.
        assertTrue(shows("${second.code} · PREPARED · 0 Stück"))
    }

    @Test
    fun putawayPlacesTheBoxOnTheShelfAndTheProductShowsIt() {
        launch(); pair()
        val stock = lookUp("CM-000003").stock
        openBoxPage()
        val box = newBox()
        // No quantity is typed, so the default quantity gives × 1.
        click("Artikel zur BOX hinzufügen")
        ready("✓ CM-000003 × 1 zur BOX hinzugefügt.")
        open("⚙ Weitere Funktionen und Gerätestatus", "\uD83C\uDFED BOX einlagern")
        ready("Regalfächer geladen")
        click(boxLine(box, "PREPARED · 1 Stück"))
        click("R1-A1 · Regal 1, Fach A1")
        click("\uD83C\uDFED BOX einlagern")
        ready("✓ ${box.code} wurde eingelagert. Gesamtbestand bleibt unverändert.")
        assertTrue(texts().toString(), shows("${box.code} · PLACED · R1-A1 · 1 Stück"))
        open("▤ Bestand")
        type("Artikel, CM-ID, EAN oder Lagerplatz", "CM-000003")
        // After putaway the product's location reads R1-A1, with the whole stock read at lookup,
        // unchanged.
        waitForText("Lagerplatz R1-A1 · Bestand $stock")
    }

    @Test
    fun refusalsOfTheGatewayAreShown() {
        launch(); pair()
        lookUp("CM-000002")
        openBoxPage()
        val box = newBox()
        type("Menge für die BOX", "0")
        click("Artikel zur BOX hinzufügen")
        // Quantity 0 is refused with the gateway's reason after the fixed prefix.
        ready("Artikel konnte nicht hinzugefügt werden: Menge muss mindestens 1 sein.")
        type("Menge für die BOX", "1")
        // An id no box has, set directly, so the gateway answers Kiste nicht gefunden.
        activity.selectedBoxId = "no-box"
        click("Artikel zur BOX hinzufügen")
        ready("Artikel konnte nicht hinzugefügt werden: Kiste nicht gefunden.")
        // Each case sets the putaway box and shelf directly and calls placeBox: the box on S1,
        // which is still empty because both adds above were refused; the box on an unknown shelf;
        // and an unknown box on S1.
        for ((ids, reason) in listOf(box.id to "S1" to "Kiste ${box.code} ist leer.", box.id to "no-shelf" to "Regalplatz nicht gefunden.",
            "no-box" to "S1" to "Kiste nicht gefunden.")) {
            activity.selectedPutawayBoxId = ids.first
            activity.selectedShelfId = ids.second
            activity.placeBox()
            ready("Einlagerung fehlgeschlagen: $reason")
        }
    }

    @Test
    fun unreachableGatewayIsReportedAndARefreshRecovers() {
        launch(); pair()
        lookUp("CM-000002")
        openBoxPage()
        newBox()
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        prefs().edit().putInt("gateway_port", closed).commit()
        click("Artikel zur BOX hinzufügen")
        // Only the prefixes are checked, because the connection error text after them varies.
        ready("Artikel konnte nicht hinzugefügt werden: ")
        click("Neue BOX erstellen")
        ready("BOX konnte nicht erstellt werden: ")
        activity.selectedShelfId = "S1"
        activity.placeBox()
        ready("Einlagerung fehlgeschlagen: ")
        open("⚙ Weitere Funktionen und Gerätestatus", "\uD83C\uDFED BOX einlagern")
        ready("Lagerdaten konnten nicht geladen werden: ")
        open("▤ Bestand")
        waitFor("inventory error") { !activity.inventoryLoading && shows("Bestand konnte nicht geladen werden: ") }
        // Once the real gateway port is restored, Aktualisieren must reload the inventory and
        // clear the error.
        prefs().edit().putInt("gateway_port", gateway.port).commit()
        click("Aktualisieren")
        waitFor("inventory") { !activity.inventoryLoading && shows("Akkuschrauber 18V") && !shows("Bestand konnte nicht geladen werden") }
    }
}
