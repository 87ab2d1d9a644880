/*
 * Keeps the session, message list and error Compose states updated in a loop while the calling
 * scope stays active; network calls run on Dispatchers.IO and results are written back on the
 * caller's context.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Polls the team chat every 8 seconds; stops for good once the device has no employee session.
internal suspend fun CoroutineScope.runTeamChatRefresh(
    context: Context,
    sessionState: MutableState<EmployeeSession?>,
    errorState: MutableState<String>,
    messagesState: MutableState<List<TeamMessage>>
) {
    while (isActive) {
        try {
            val session = withContext(Dispatchers.IO) { loadFreshSession(context) }
            if (session == null) {
                sessionState.value = null
                errorState.value = "Die Mitarbeiterzuordnung fehlt. Bitte das Gerät koppeln."
                // Returning ends the loop, so polling restarts only if the function is called
                // again.
                return
            }

            sessionState.value = session
            messagesState.value = withContext(Dispatchers.IO) { loadTeamMessages(context, session) }
            errorState.value = ""
        } catch (error: Exception) {
            // Rethrown so cancellation still ends the loop instead of being shown as an error.
            if (error is CancellationException) throw error
            errorState.value = error.message ?: "Teamchat konnte nicht geladen werden."
        }
        delay(8_000)
    }
}
