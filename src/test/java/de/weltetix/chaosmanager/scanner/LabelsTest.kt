/*
 * Tests the label capture and the local label queue. It checks refused entries, copying, single
 * and batch transfer, and the partly confirmed transfer that keeps data local. It also checks
 * camera reading of one or two labels into the new-product form, model parsing from type plates,
 * and looking up and assigning an LPN. The queue is read straight from LabelQueueStore, so each
 * check waits until the asynchronous save or transfer has changed it. Camera images are drawn with
 * picture() and handed over through the chaosmanager.camera.image property.
 */
package de.weltetix.chaosmanager.scanner

import android.content.ClipboardManager
import com.google.zxing.BarcodeFormat
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelsTest : AppDriver() {
    private fun queue() = LabelQueueStore.list(activity)

    private fun saveLabel(lpn: String, gtin: String, query: String) {
        type("LPN", lpn)
        type("EAN / GTIN", gtin)
        type("Prüfbarer Search Terms", query)
        click("Etikettentext lokal speichern")
        // a save still running would clear the next label's fields when it ends
        waitForEnabled("Etikettentext lokal speichern")
    }

    @Test
    fun queueRefusesBadLabelsThenCopiesTransfersAndRemoves() {
        launch()
        pair()
        click("▧ Etikett lesen")
        saveLabel("LPNQA00000001", "4006381333932", "Akkuschrauber")
        // The check digit ends in 2 where 1 is valid, so the label is refused and the queue stays
        // empty.
        waitForText("EAN/GTIN-Prüfziffer stimmt nicht.")
        saveLabel("LPNQA00000001", "4006381333931", "Akkuschrauber GSR18V")
        waitFor("saved") { queue().size == 1 }
        // The lowercase LPN counts as the one already saved, so the comparison ignores case.
        saveLabel("lpnqa00000001", "", "Nochmal")
        waitForText("Dieser LPN liegt bereits im Textstapel.")
        saveLabel("LPNQA00000002", "4056488102350", "Arbeitsleuchte")
        // A label with an empty GTIN is accepted.
        saveLabel("LPNQA00000003", "", "Schrauben")
        waitFor("three saved") { queue().size == 3 }
        // Three different capture times show that each save stamps its own time.
        assertEquals("each label keeps its own capture time", 3, queue().map { it.capturedAt }.distinct().size)

        click("Textstapel anzeigen")
        waitForText("3 erfasste Artikel · 3 unterschiedliche Produktkennungen/Suchtexte")
        click("10 kopieren")
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        val copied = JSONObject(clip)
        assertEquals("cm-label-text-v1", copied.getString("schema"))
        assertEquals(3, copied.getJSONArray("entries").length())
        // The copied JSON carries the schema and the three entries, without the raw_text field.
        assertTrue(!clip.contains("raw_text"))

        click("Aus lokalem Stapel entfernen")
        waitFor("removed") { queue().size == 2 }
        // After the removal, the entry kept for the test below is the last one still queued.
        val single = queue().last()
        click("Diesen Artikel an CM übertragen")
        waitFor("one transferred") { queue().size == 1 }
        click("10 als Text an CM übertragen")
        waitFor("all transferred") { queue().isEmpty() }
        // One single and one batch transfer put two entries in the archive.
        assertEquals(2, JSONArray(File(activity.filesDir, "label_transferred_archive.json").readText()).length())
        // two entries under one id: the gateway confirms one, and the short count keeps both here
        LabelQueueStore.add(activity, single.copy(lpn = "LPNQA00000008"))
        LabelQueueStore.add(activity, single.copy(lpn = "LPNQA00000009"))
        // The page is left through HOME and opened again, so the queue is shown freshly with the
        // two new entries.
        activity.currentPage = AppPage.HOME; settle(); click("☷ Textstapel")
        click("10 als Text an CM übertragen")
        waitForText("Übertragung wurde nicht vollständig bestätigt. Daten bleiben lokal.")
        // The two entries share one id, and the gateway's confirmation counts only one, so neither
        // is removed.
        assertEquals(2, queue().size)
    }

    @Test
    fun capturedLabelFillsTheFieldsAndTheNewProductForm() {
        // The Code 128 LPN is drawn together with the two text lines under it.
        val label = picture("label.png", BarcodeFormat.CODE_128, "LPNZX12345678", listOf("Modell: WL20-X", "LED Arbeitsleuchte"))
        System.setProperty("chaosmanager.camera.image", label.path)
        launch()
        click("▧ Etikett lesen")
        click("Kameraberechtigung erteilen")
        click("Etikett aufnehmen")
        waitForText("LPN und Typenschild ergänzt. Artikel jetzt zuweisen.", 60)
        assertTrue(texts().toString(), shows("LPNZX12345678") && shows("WL20-X"))
        // a second label of the same article: its EAN-13 barcode and text are added
        val second = picture("second.png", BarcodeFormat.EAN_13, "4056488102350", listOf("Ledvance Worklight"))
        System.setProperty("chaosmanager.camera.image", second.path)
        click("Weiteres Etikett desselben Artikels")
        waitFor("second label read", 60) { shows("4056488102350") && shows("Worklight") }
        // The second read is added below a separator, and the first LPN is kept.
        assertTrue(texts().toString(), shows("----- weiteres Etikett -----") && shows("LPNZX12345678"))
        click("Diese Angaben verwenden")
        assertEquals(AppPage.NEW_PRODUCT, activity.currentPage)
        val draft = activity.newProductDraft
        // The LPN becomes the code, the second label gives the EAN and the type plate gives the
        // model.
        assertEquals(listOf("LPNZX12345678", "4056488102350", "WL20-X"), listOf(draft.code, draft.ean, draft.model))
        assertTrue(draft.description, draft.description.contains("Arbeitsleuchte"))
    }

    @Test
    fun typePlateLinesGiveTheValueAfterTheirLabelAsModel() {
        val parsed = LabelParser.parse("Typenschild\nModel No.: GSR18V-21\nArt.-Nr.: BO-GSR18V", emptyList())
        // The values after "Model No.:" and "Art.-Nr.:" are both taken as models, in the order
        // they appear.
        assertEquals(listOf("GSR18V-21", "BO-GSR18V"), parsed.models)
    }

    @Test
    fun lpnIsLookedUpAndAssignedSoTheNextScanFindsTheProduct() {
        launch()
        pair()
        activity.handleScan("LPNAB12345678", false)
        waitForText("LPN zu vorhandenem Artikel")
        // An LPN that is not yet known leads to an online lookup, whose suggestion fills the
        // new-product draft.
        click("LPN online abrufen")
        waitForText("Akku-Bohrhammer 18V")
        click("Vorschlag übernehmen")
        assertEquals(AppPage.NEW_PRODUCT, activity.currentPage)
        assertEquals("LPNAB12345678", activity.newProductDraft.code)
        assertEquals("Akku-Bohrhammer 18V", activity.newProductDraft.name)

        activity.handleScan("LPNAB12345678", false)
        waitForText("LPN zu vorhandenem Artikel")
        type("Artikel-SKU oder ID", "CM-000003")
        // The LPN is assigned to the existing article CM-000003.
        click("LPN zuordnen")
        waitFor("assigned") { texts().any { it.startsWith("✓ LPNAB12345678") } }
        activity.handleScan("LPNAB12345678", true)
        // The same LPN now resolves to the article it was assigned to.
        waitForText("LED-Arbeitsleuchte 20W")
    }
}
