/*
 * Sends a team chat message from a Compose screen: it raises the loading flag, fetches the current
 * session on the IO dispatcher, posts the text with the chosen mode, then clears the draft and
 * reloads the message list.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun teamChatSend(
    loading: MutableState<Boolean>, error: MutableState<String>, context: Context, text: String, mode: MutableState<String>,
    sessionState: MutableState<EmployeeSession?>, draft: MutableState<String>, messagesState: MutableState<List<TeamMessage>>
) {
    loading.value = true
    error.value = ""
    try {
        val session = withContext(Dispatchers.IO) { EmployeeApi.currentSession(context) } ?: throw IOException("Bitte das Gerät erneut koppeln.")
        withContext(Dispatchers.IO) { EmployeeApi.sendTeamMessage(context, session, text, mode.value) }
        // This runs only after the send has returned, so a failed send keeps the typed draft.
        sessionState.value = session; draft.value = ""
        messagesState.value = withContext(Dispatchers.IO) { EmployeeApi.listTeamMessages(context, session) }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = e.message ?: "Nachricht konnte nicht gesendet werden."
    } finally { loading.value = false }
}
