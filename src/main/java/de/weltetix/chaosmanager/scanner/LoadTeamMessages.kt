/*
 * Fetches the team chat messages for the given session from EmployeeApi.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadTeamMessages(context: Context, session: EmployeeSession): List<TeamMessage> {
    return EmployeeApi.listTeamMessages(context, session)
}
