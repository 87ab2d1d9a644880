/*
 * Hands the given session to EmployeeApi.listTeamMessages and returns its team message list.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadTeamChatMessages(context: Context, session: EmployeeSession): List<TeamMessage> =
    EmployeeApi.listTeamMessages(context, session)
