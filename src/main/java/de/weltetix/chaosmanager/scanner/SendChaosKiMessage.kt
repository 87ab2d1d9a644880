/*
 * Runs one ChaosKI exchange for a Compose screen: it sets loading, reloads the session on the IO
 * dispatcher, asks the assistant, then appends the reply to nextHistory and saves it. Results
 * reach the caller only through the passed state holders.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendChaosKiMessage(
    nextHistory: List<AiLine>,
    context: Context,
    activeSession: EmployeeSession,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    sessionState: MutableState<EmployeeSession?>,
    question: String,
    modeState: MutableState<String>,
    historyState: MutableState<List<AiLine>>
) {
    loadingState.value = true
    // Clears the previous error so it doesn't linger through a retry.
    errorState.value = ""
    try {
        val session = withContext(Dispatchers.IO) {
            loadFreshChaosKiSession(context)
        } ?: throw IOException("Bitte das Gerät erneut koppeln. Die Mitarbeiterzuordnung ist nicht aktiv.")
        sessionState.value = session

        val result = withContext(Dispatchers.IO) {
            runChaosKiRequest(
                context = context,
                session = session,
                question = question,
                nextHistory = nextHistory,
                modeState = modeState
            )
        }
        // Replaces the just-loaded session with the one askChaosKi returned.
        sessionState.value = result.first
        // Keeps the newest 30 lines: 30 earlier lines plus the reply drop the oldest one.
        val updatedHistory = (nextHistory + AiLine("assistant", result.second)).takeLast(30)
        historyState.value = updatedHistory
        saveAiHistory(context, session.userId, updatedHistory)
    } catch (exc: Exception) {
        // Cancellation is rethrown rather than recorded as a failed reply.
        if (exc is CancellationException) throw exc
        errorState.value = exc.message ?: "ChaosKI konnte gerade nicht antworten."
        val fallbackHistory = (nextHistory + AiLine(
            "assistant",
            "Ich konnte die Anfrage gerade nicht verarbeiten. ${errorState.value}"
        )).takeLast(30)
        historyState.value = fallbackHistory
        // The fresh session may not exist here, so activeSession's userId is used.
        saveAiHistory(context, activeSession.userId, fallbackHistory)
    } finally {
        // Runs on success, failure and cancellation, so loading is cleared in every case.
        loadingState.value = false
    }
}
