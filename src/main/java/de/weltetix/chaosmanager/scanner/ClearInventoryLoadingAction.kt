/*
 * Builds a coroutine block that sets the activity's inventoryLoading flag to false.
 */
package de.weltetix.chaosmanager.scanner

import kotlinx.coroutines.CoroutineScope

internal fun clearInventoryLoadingAction(
    activity: MainActivity,
): suspend CoroutineScope.() -> Unit = {
    activity.inventoryLoading = false
}
