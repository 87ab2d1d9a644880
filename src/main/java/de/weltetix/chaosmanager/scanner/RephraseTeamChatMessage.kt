/*
 * Passes a team chat message to EmployeeApi.askChaosKi for rephrasing and returns its
 * session-and-text pair.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun rephraseTeamChatMessage(
    context: Context,
    session: EmployeeSession,
    text: String,
    modeState: MutableState<String>
): Pair<EmployeeSession, String> {
    // The mode value goes both into the prompt as humor style and into the mode argument.
    return EmployeeApi.askChaosKi(
        context,
        session,
        "Formuliere diese Teamchat-Nachricht kurz und verständlich um. Behalte die Aussage bei. Humor-Stil: ${modeState.value}. Ein Witz darf sich nur auf die Situation oder das System richten, nie auf die Person. Nachricht: $text",
        emptyList(),
        modeState.value
    )
}
