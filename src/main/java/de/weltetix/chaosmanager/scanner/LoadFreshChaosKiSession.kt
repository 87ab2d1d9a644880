/*
 * Also delegates to EmployeeApi.currentSession; nothing is cached or refreshed here.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadFreshChaosKiSession(context: Context): EmployeeSession? =
    EmployeeApi.currentSession(context)
