/*
 * Tests the ChaosKI page and the team chat. For ChaosKI it checks the history kept per employee,
 * the cut to 30 lines, the fallback line on a failed request and clearing the history. For the
 * chat it checks sending, ordering, polling, reloading and the suggestion taken into the draft.
 * Every test pairs first through the driver, except the last, which checks the prompts shown to an
 * unpaired device. Chat messages carry a per-run tag so that messages from earlier runs on the
 * same gateway do not satisfy the checks.
 */
package de.weltetix.chaosmanager.scanner

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : AppDriver() {
    private val ki = "\uD83E\uDD16 ChaosKI · Hilfe und Unterhaltung"
    private val team = "\uD83D\uDCAC Team kontaktieren"
    /**
     * Six digits of the current nanosecond time make each run's messages unique.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    private fun open(label: String) { click("⚙ Weitere Funktionen und Gerätestatus"); click(label) }

    /** The driver's click runs onClick of a disabled button too, so this reads the flag from the merged semantics. */
    private fun enabled(label: String): Boolean {
        // The view tree is searched depth first for the first view that is a Compose test root.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
            .last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            .config.getOrNull(SemanticsProperties.Disabled) == null
    }

    private fun ask(question: String) {
        type("Frage an ChaosKI", question)
        // Asking only works once a session exists, so the test waits until the button is enabled
        // before clicking.
        waitFor("session") { enabled("Fragen") }
        click("Fragen")
    }

    @Test
    fun chaosKiAnswersWithHistoryAndKeepsItPerEmployeeAfterRestart() {
        launch(); pair("1001"); open(ki)
        ask("Wo liegt der Akkuschrauber?")
        waitForText("ChaosKI: [locker] Antwort auf „Wo liegt der Akkuschrauber?“: Verlauf mit 1 Zeile(n)")
        ask("Und die LED-Arbeitsleuchte?")
        // The history now holds question 1, answer 1 and question 2, which is 3 lines.
        waitForText("„Und die LED-Arbeitsleuchte?“: Verlauf mit 3 Zeile(n)")
        // The activity is destroyed and launched again, so the history that follows must come from
        // storage.
        controller.pause().stop().destroy()
        launch(); open(ki)
        waitForText("Du: Wo liegt der Akkuschrauber?")
        assertTrue(shows("ChaosKI: [locker] Antwort auf „Und die LED-Arbeitsleuchte?“"))
        // Employee 1002 gets a history of its own: it starts with one line and shows nothing of
        // 1001's questions.
        click("⌂ Start"); pair("1002"); open(ki)
        ask("Hallo?")
        waitForText("„Hallo?“: Verlauf mit 1 Zeile(n)")
        assertFalse(shows("Akkuschrauber"))
    }

    @Test
    fun historyKeepsAtMost30LinesAndAFallbackLineWhenTheGatewayFails() {
        launch(); pair("1001")
        // 35 lines alternate user/assistant: even indices like "alt 6" are user lines, odd ones
        // like "alt 7" are assistant lines.
        saveAiHistory(activity, "1001", (0 until 35).map { AiLine(if (it % 2 == 0) "user" else "assistant", "alt $it") })
        open(ki)
        ask("Wo liegt CM-000002?")
        waitForText("Antwort auf „Wo liegt CM-000002?“")
        // 35 stored lines plus the question and the answer make 37; keeping the last 30 drops alt
        // 0 to alt 6 and starts at alt 7.
        assertEquals(30, loadAiHistory(activity, "1001").size)
        assertFalse(texts().contains("Du: alt 6"))
        assertTrue(texts().contains("ChaosKI: alt 7"))

        // The port was free and is closed again as soon as use ends, so nothing answers there and
        // the next request fails.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        prefs().edit().putInt("gateway_port", closed).commit()
        ask("Noch da?")
        waitForText("ChaosKI: Ich konnte die Anfrage gerade nicht verarbeiten.")
        waitFor("loading ends") { !shows("ChaosKI antwortet") }
        val kept = loadAiHistory(activity, "1001")
        assertEquals(30, kept.size)
        // 30 + 2 = 32 lines are cut to the last 30, which drops alt 7 and alt 8; the new question
        // lands at index 28 and the fallback answer at 29.
        assertEquals(AiLine("user", "Noch da?"), kept[28])
        // The fallback line carries the error text after its fixed sentence, and that error must
        // also be on screen.
        val error = kept.last().content.removePrefix("Ich konnte die Anfrage gerade nicht verarbeiten. ")
        assertTrue(error, error.isNotBlank() && texts().contains(error))

        click("Verlauf leeren")
        assertFalse(shows("Du: "))
        assertEquals(emptyList<AiLine>(), loadAiHistory(activity, "1001"))
    }

    @Test
    fun teamChatSendsAndListsMessagesAndTakesASuggestionIntoTheDraft() {
        launch(); pair("1001"); open(team)
        waitForText("Paketdienst kommt heute schon um 14 Uhr.")
        val sent = listOf("Rampe 2 bitte freihalten $tag", "Lkw an Tor 3 $tag")
        for (message in sent) {
            type("Nachricht ans Team", message)
            click("Senden")
            // An empty string among the texts shows that the draft field was cleared after
            // sending.
            waitFor("'$message' sent") { shows(message) && "" in texts() }
        }
        assertTrue(texts().indexOf(sent[0]) < texts().indexOf(sent[1]))
        type("Nachricht ans Team", "Wer hat den Hubwagen?")
        click("ChaosKI-Vorschlag")
        waitForText("Vorschlag übernommen. Bitte vor dem Senden prüfen.")
        assertTrue(texts().toString(), texts().any { it.startsWith("[locker] Antwort auf „Formuliere") && "Nachricht: Wer hat den Hubwagen?“" in it })
    }

    @Test
    fun teamChatShowsOthersMessagesByPollingAndOnReload() {
        launch(); pair("1001"); open(ki); click("Teamchat öffnen")
        waitForText("Paketdienst kommt heute schon um 14 Uhr.")
        // The second message goes straight through the API with the page's own session, not
        // through the page, so only a poll or a reload can bring it onto the screen.
        val elsewhere = EmployeeApi.currentSession(activity)!!
        EmployeeApi.sendTeamMessage(activity, elsewhere, "Von Tor 1 $tag", "sachlich")
        // delay(8000) in the page's effect runs on real time (Compose's dispatcher has no Delay of its own)
        waitFor("next poll", 20) { shows("Von Tor 1 $tag") }
        EmployeeApi.sendTeamMessage(activity, elsewhere, "Von Tor 2 $tag", "sachlich")
        click("Neu laden")
        // The 3 s limit is shorter than the 8 s poll, so the message must have come from the
        // reload.
        waitFor("reload", 3) { shows("Von Tor 2 $tag") }
    }

    @Test
    fun withoutPairingBothPagesAskToPair() {
        launch(); open(ki)
        waitForText("Dieses Gerät ist noch keinem Mitarbeiter zugeordnet.")
        type("Frage an ChaosKI", "Hallo?")
        // Typing a question does not enable the button while no employee is paired.
        assertFalse(enabled("Fragen"))
        click("Gerät mit Mitarbeiter-QR koppeln")
        assertEquals(AppPage.SCAN, activity.currentPage)
        click("⌂ Start"); open(team)
        waitForText("Die Mitarbeiterzuordnung fehlt. Bitte das Gerät koppeln.")
        assertTrue(shows("Gerät mit Mitarbeiter-QR koppeln"))
    }
}
