/*
 * Runs one manual refresh of the team chat: it sets loading, loads the session and messages on
 * Dispatchers.IO, and writes either the messages or an error text into the Compose states.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.syncTeamChatMessages(
    loadingState: MutableState<Boolean>,
    context: Context,
    messagesState: MutableState<List<TeamMessage>>,
    errorState: MutableState<String>
) {
    loadingState.value = true
    try {
        // A missing session becomes an IOException, so it lands in the same catch and its message
        // is shown.
        val session = withContext(Dispatchers.IO) { loadFreshSession(context) } ?: throw IOException("Bitte das Gerät erneut koppeln.")
        messagesState.value = withContext(Dispatchers.IO) { loadTeamMessages(context, session) }
        errorState.value = ""
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        errorState.value = error.message ?: "Aktualisierung fehlgeschlagen."
    } finally {
        loadingState.value = false
    }
}
