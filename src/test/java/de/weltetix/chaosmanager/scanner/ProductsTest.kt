/*
 * Drives the scanner activity through product lookup, name and identifier search, goods receipt,
 * product creation and an unreachable gateway, and checks both the screen and the activity's
 * state. Each test first launches the app and pairs it with the gateway. It then scans codes
 * through handleScan, clicks controls by their label and types into fields found by their label.
 * Replies arrive asynchronously, so every step that needs a reply waits for a text first. The last
 * test calls the response handlers directly with reply strings it builds itself, so their error
 * branches run without a gateway.
 */
package de.weltetix.chaosmanager.scanner

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductsTest : AppDriver() {
    /** Runs Compose's pending snapshot dispatch before Robolectric drops the looper's queue; a dropped one freezes the UI of later tests. */
    @After
    fun settleDown() = settle()

    /**
     * Every scan passes false as handleScan's second argument and then blocks until expect is on
     * screen, so the next step already sees the reply applied.
     */
    private fun scan(code: String, expect: String) {
        activity.handleScan(code, false)
        waitForText(expect)
    }

    @Test
    fun looksUpProductsAndOffersUnknownCodeAsNewProduct() {
        launch(); pair()
        // The code is given in lower case, so the lookup must not depend on the case of the CM
        // prefix.
        scan("cm-000001", "Produkt gefunden")
        assertTrue(shows("Akkuschrauber 18V") && shows("Bestand: "))
        // An EAN the gateway does not know gives Artikel unbekannt and a creation button, and that
        // button carries the scanned code into the new-product page.
        scan("4099999000017", "Artikel unbekannt")
        click("➕ Neuen Artikel erfassen")
        assertEquals(AppPage.NEW_PRODUCT, activity.currentPage)
        assertTrue(shows("4099999000017"))
        // A known code scanned on the new-product page must replace the unknown-code offer, and
        // the assertion catches an offer left over from the earlier scan.
        scan("4007123412082", "Verlängerungskabel 10 m")
        assertFalse("unknown code still offered", shows("➕ Neuen Artikel erfassen"))
        click("⌂ Start"); click("▧ Etikett lesen")
        type("Prüfbarer Search Terms", "Verlängerungskabel")
        click("Produktkennung suchen")
        waitForText("1 passende Artikel gefunden")
        click("CM-000002 · Verlängerungskabel 10 m · Bestand 25")
        assertTrue(shows("Code: CM-000002") && shows("Wareneingang buchen"))
        // Exactly one text may contain the name, so the list entry "CM-000002 · … · Bestand 25"
        // must be gone once the product card shows.
        assertEquals("a found product shows only as its card", 1, texts().count { it.contains("Verlängerungskabel 10 m") })
    }

    @Test
    fun searchesByIdentifierAndByNameAndOpensAMatch() {
        launch(); pair()
        click("⌕ Suche")
        type("CM-ID, EAN oder Artikelnummer", "SP-4040")
        click("Artikel suchen")
        // The stock figure is left out of the expected text, so the check holds whatever the stock
        // is.
        waitForText("CM-000004 · Spanplattenschrauben 4x40 (500 Stück) · Bestand ")
        click("Name / Marke / Modell")
        // The upper-case term must match mixed-case names inside words, here Akkuschrauber and
        // Spanplattenschrauben, which gives the 2 hits awaited below.
        type("Name, Marke oder Modell", "SCHRAUBE")
        click("Artikel suchen")
        waitForText("2 passende Artikel gefunden")
        // The entry is picked by its start because the stock part at its end is not fixed.
        click(texts().first { it.startsWith("CM-000001 · Akkuschrauber 18V") })
        assertEquals(AppPage.SCAN, activity.currentPage)
        assertTrue(shows("Code: CM-000001") && shows("Wareneingang buchen"))
    }

    @Test
    fun bookedReceiptRaisesStockAndStaysLockedAcrossRestart() {
        launch(); pair()
        scan("CM-000003", "LED-Arbeitsleuchte 20W")
        // The stock as read before the receipt, from which later expectations are derived: 7
        // before and 4 booked gives "Bestand: 11".
        val before = activity.productResult!!.stock.toInt()
        // An emptied quantity must be refused with the minimum-of-1 message, and no booking
        // happens.
        type("Menge", "")
        click("Wareneingang buchen")
        waitForText("Menge muss mindestens 1 sein.")
        type("Menge", "4")
        click("Wareneingang buchen")
        waitForText("Wareneingang gebucht: +4 Stück")
        // After a booking, Weitere Lieferung vorbereiten takes the place of the receipt button,
        // which locks this product against a second booking.
        assertTrue(shows("Bestand: ${before + 4}") && shows("Weitere Lieferung vorbereiten") && !shows("Wareneingang buchen"))
        scan("CM-000002", "Verlängerungskabel 10 m")
        // The lock belongs to one product, so another product still offers the receipt and shows
        // no booked status left over from before.
        assertTrue("other product locked or stale status", shows("Wareneingang buchen") && !shows("gebucht"))
        // Recreating the activity proves the lock survives, and the last assertion reads it back
        // from the receipt_locked_product_ids preference set.
        controller.recreate(); settle()
        scan("CM-000003", "Bestand: ${before + 4}")
        assertFalse(shows("Wareneingang buchen"))
        // Unlocking needs a confirmation: Abbrechen keeps the lock, while Ja removes the product
        // id from the stored set and brings the receipt button back.
        click("Weitere Lieferung vorbereiten")
        waitForText("Weitere Buchung vorbereiten?")
        click("Abbrechen")
        assertTrue(shows("Weitere Lieferung vorbereiten"))
        click("Weitere Lieferung vorbereiten")
        click("Ja, weitere Lieferung")
        assertTrue(shows("Wareneingang buchen"))
        assertFalse(prefs().getStringSet("receipt_locked_product_ids", null)!!.contains(activity.productResult!!.productId))
    }

    @Test
    fun createsProductWithCategoryAndFindsItAndRefusesDuplicate() {
        launch(); pair()
        click("+ Neuer Artikel")
        // Waits for the category choice Elektro to appear before filling in the form.
        waitForText("Elektro")
        type("Gescannter Code", "NEU-4711")
        click("Artikel anlegen")
        // A missing name is refused, and productCreateInProgress staying false shows that no
        // creation request was started.
        assertTrue(shows("Bitte einen Artikelnamen eingeben.") && !activity.productCreateInProgress)
        type("Artikelname (Pflichtfeld)", "Lötstation 60W")
        type("Marke (optional)", "Weller")
        click("Elektro")
        click("Artikel anlegen")
        waitForText("Neuer Artikel angelegt")
        val created = activity.productResult!!
        // The lower-case form of the new code must find the new product, and the result must equal
        // the one that creation returned.
        scan("neu-4711", "Produkt gefunden")
        assertEquals(created, activity.productResult)
        assertTrue(shows("Lötstation 60W") && shows("Weller") && shows("Bestand: 0"))
        // Sends a raw PRODUCT_LOOKUP to the gateway to check the stored category field directly
        // rather than on screen.
        val reply = kotlinx.coroutines.runBlocking { activity.warehouseRequest("PRODUCT_LOOKUP:{\"code\":\"NEU-4711\"}") }
        assertTrue(reply, reply.contains("\"category_id\":\"2\""))
        click("⌂ Start"); click("+ Neuer Artikel")
        // After a creation the form is reset, so the name typed before is gone.
        assertFalse("form keeps the created product", shows("Lötstation 60W"))
        type("Gescannter Code", "NEU-4711"); type("Artikelname (Pflichtfeld)", "Doppelt")
        click("Artikel anlegen")
        // A code that is already taken is refused with the CM-ID that owns it, and the app stays
        // on the new-product page.
        waitForText("NEU-4711 gehört bereits zu ${created.cmId}.")
        assertEquals(AppPage.NEW_PRODUCT, activity.currentPage)
    }

    @Test
    fun unreachableGatewayIsReportedForLookupReceiptAndCreation() {
        launch(); pair()
        scan("CM-000002", "Verlängerungskabel 10 m")
        // Binding port 0 yields a free port that use closes again at once, which leaves a port
        // nothing listens on.
        val closed = ServerSocket(0).use { it.localPort }
        // commit rather than apply, so the port is written before the next request reads it.
        prefs().edit().putInt("gateway_port", closed).commit()
        scan("CM-000001", "Gateway nicht erreichbar")
        // A failed lookup must leave the product shown before in place.
        assertTrue("earlier product hidden", shows("Verlängerungskabel 10 m"))
        click("Wareneingang buchen")
        // A failed booking must not lock the product.
        waitFor("receipt error") { activity.receiveStatus == "Gateway nicht erreichbar" && !activity.receiveInProgress }
        assertTrue(activity.receiptLockedIds.isEmpty())
        click("⌂ Start"); click("+ Neuer Artikel")
        type("Artikelname (Pflichtfeld)", "Nie angelegt")
        click("Artikel anlegen")
        // startsWith, because the message goes on with error details that are not fixed.
        waitFor("create error") { activity.productCreateStatus.startsWith("Gateway/Datenbank nicht erreichbar") && !activity.productCreateInProgress }
    }

    @Test
    fun responseHandlersTreatErrorAndUnexpectedReplies() {
        launch(); pair()
        // A blank code fails the lookup, and lastBarcode then holds the message instead of a code.
        scan(" ", "Produktsuche fehlgeschlagen")
        assertEquals("Kein Code angegeben.", activity.lastBarcode)
        // A PRODUCT_FOUND reply whose JSON lacks the product's identifiers is rejected as invalid.
        activity.applyProductLookupResponse("PRODUCT_FOUND|{\"name\":\"ohne Kennung\"}", "X")
        assertEquals("Ungültige Produktantwort", activity.scanStatus)
        // A reply type the lookup handler does not expect is reported as unexpected and leaves no
        // product set.
        activity.applyProductLookupResponse("ERROR|Unbekannte Anfrage", "X")
        assertEquals("Unerwartete Produktantwort", activity.scanStatus)
        assertEquals(null, activity.productResult)
        // Product id 9 and stock 5, as the assertions below read them back.
        val product = ProductResult("9", "CM-000009", "Test", "", "", "", "", "5")
        activity.applyProductReceiveResponse("ERROR|Unbekannte Anfrage", product, 2)
        assertEquals("Unbekannte Serverantwort", activity.receiveStatus)
        assertTrue(activity.receiptLockedIds.isEmpty())
        // The success reply locks id 9, while the stock stays 5: the handler does not add the
        // booked 2 itself.
        activity.applyProductReceiveResponse("PRODUCT_RECEIVED|PRODUCT:CM-000009|QTY:2", product, 2)
        assertEquals("5", activity.productResult!!.stock)
        assertTrue("9" in activity.receiptLockedIds)
        // An error reply with no detail falls back to the general creation message.
        activity.createProductResponse("PRODUCT_CREATE_ERROR|", activity.newProductDraft)
        assertEquals("Artikel konnte nicht angelegt werden.", activity.productCreateStatus)
    }
}
