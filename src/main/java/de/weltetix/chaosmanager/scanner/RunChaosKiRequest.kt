/*
 * Sends one ChaosKI question with its history and current mode to EmployeeApi.askChaosKi,
 * returning the updated session and the reply text.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun runChaosKiRequest(
    context: Context,
    session: EmployeeSession,
    question: String,
    nextHistory: List<AiLine>,
    modeState: MutableState<String>
): Pair<EmployeeSession, String> =
    EmployeeApi.askChaosKi(
        context,
        session,
        question,
        nextHistory.map { it.role to it.content },
        modeState.value
    )
