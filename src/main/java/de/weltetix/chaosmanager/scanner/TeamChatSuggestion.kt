/*
 * Fills the draft with an AI rephrasing of the given text, using the error state as a status line
 * that moves from a progress note to a review hint or the failure message.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun teamChatSuggestion(
    loading: MutableState<Boolean>, error: MutableState<String>, context: Context, text: String, mode: MutableState<String>,
    sessionState: MutableState<EmployeeSession?>, draft: MutableState<String>
) {
    loading.value = true
    error.value = "ChaosKI formuliert …"
    try {
        val session = withContext(Dispatchers.IO) { EmployeeApi.currentSession(context) } ?: throw IOException("Bitte das Gerät erneut koppeln.")
        // The helper returns a session along with the suggestion, and that session replaces the
        // stored one.
        val (returned, suggestion) = withContext(Dispatchers.IO) { rephraseTeamChatMessage(context, session, text, mode) }
        sessionState.value = returned
        // The suggestion is capped at 2000 characters before it goes into the draft.
        draft.value = suggestion.take(2000)
        error.value = "Vorschlag übernommen. Bitte vor dem Senden prüfen."
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = e.message ?: "Kein KI-Vorschlag verfügbar."
    } finally { loading.value = false }
}
