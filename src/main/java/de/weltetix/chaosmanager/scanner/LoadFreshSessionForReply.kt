/*
 * Same lookup as loadFreshSession, returning EmployeeApi's current session or null.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadFreshSessionForReply(context: Context): EmployeeSession? {
    return EmployeeApi.currentSession(context)
}
