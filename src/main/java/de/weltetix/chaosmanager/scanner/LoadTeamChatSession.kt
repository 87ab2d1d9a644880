/*
 * Returns EmployeeApi.currentSession(context) as is, including a null result.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadTeamChatSession(context: Context): EmployeeSession? =
    EmployeeApi.currentSession(context)
