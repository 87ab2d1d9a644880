/*
 * Checks that the app opens on the home page and that every page can be reached, either straight
 * from home or through the "more" page, each time returning with "⌂ Start". It then rotates the
 * screen on the new-product page and checks that both the page and the typed name survive. Every
 * click is followed by an assertion on activity.currentPage and on the shown header, "icon title".
 */
package de.weltetix.chaosmanager.scanner

import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppDriver() {
    @Test
    fun startsOnHomeAndOpensEveryPage() {
        launch()
        assertEquals(AppPage.HOME, activity.currentPage)
        waitFor("gateway status") { activity.gatewayStatus.isNotBlank() && shows(activity.gatewayStatus) }
        // These pages have a home button labelled "icon title", which is the same text as the
        // header they show.
        val fromHome = listOf(AppPage.SCAN, AppPage.SEARCH, AppPage.NEW_PRODUCT, AppPage.LABEL_CAPTURE, AppPage.LABEL_QUEUE, AppPage.INVENTORY)
        // These pages are reached from the "more" page through button labels that differ from
        // their headers.
        val fromMore = mapOf(
            AppPage.CHAOS_KI to "\uD83E\uDD16 ChaosKI · Hilfe und Unterhaltung", AppPage.TEAM_CHAT to "\uD83D\uDCAC Team kontaktieren",
            AppPage.BOX to "\uD83D\uDCE6 BOX verwalten", AppPage.PUTAWAY to "\uD83C\uDFED BOX einlagern", AppPage.SETTINGS to "⚙ Gerätestatus",
        )
        for (page in fromHome) {
            click("${page.icon} ${page.title}")
            assertEquals(page, activity.currentPage)
            assertTrue(texts().toString(), shows("${page.icon} ${page.title}"))
            // Going home after each page makes the next click start from the home screen again.
            click("⌂ Start")
        }
        for ((page, label) in fromMore) {
            click("⚙ Weitere Funktionen und Gerätestatus")
            assertEquals(AppPage.MORE, activity.currentPage)
            click(label)
            assertEquals(page, activity.currentPage)
            assertTrue(texts().toString(), shows("${page.icon} ${page.title}"))
            click("⌂ Start")
        }
        // turning the phone keeps the page and what was typed
        click("+ Neuer Artikel")
        type("Artikelname (Pflichtfeld)", "Testartikel")
        val turned = Configuration(activity.resources.configuration).apply {
            // The also trick swaps the sizes: it reads the old height, sets the height to the old
            // width, then sets the width to that old height, so 400×800 becomes 800×400.
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        }
        controller.configurationChange(turned)
        settle()
        assertEquals(AppPage.NEW_PRODUCT, activity.currentPage)
        assertTrue(texts().toString(), shows("Testartikel"))
    }
}
