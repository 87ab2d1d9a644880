/*
 * Builds a coroutine block that stores the parsed inventory items on the activity.
 */
package de.weltetix.chaosmanager.scanner

import kotlinx.coroutines.CoroutineScope

internal fun setInventoryItemsAction(
    activity: MainActivity,
    parsed: List<InventoryItem>,
): suspend CoroutineScope.() -> Unit = {
    activity.inventoryItems = parsed
}
