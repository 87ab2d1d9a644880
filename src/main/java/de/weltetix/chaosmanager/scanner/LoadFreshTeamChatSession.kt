/*
 * Forwards to EmployeeApi.currentSession, returning the same nullable session as the other
 * loaders.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadFreshTeamChatSession(context: Context): EmployeeSession? =
    EmployeeApi.currentSession(context)
