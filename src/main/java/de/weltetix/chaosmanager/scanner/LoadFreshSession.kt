/*
 * Returns EmployeeApi's current session for the context, possibly null.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadFreshSession(context: Context): EmployeeSession? {
    return EmployeeApi.currentSession(context)
}
