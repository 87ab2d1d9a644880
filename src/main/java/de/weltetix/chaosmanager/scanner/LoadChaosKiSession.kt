/*
 * Delegates straight to EmployeeApi.currentSession, passing its nullable session through
 * unchanged.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

internal suspend fun loadChaosKiSession(context: Context): EmployeeSession? =
    EmployeeApi.currentSession(context)
