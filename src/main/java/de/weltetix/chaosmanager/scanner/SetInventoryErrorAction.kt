/*
 * Builds a coroutine block setting inventoryError to a German message plus the exception's
 * message, empty if null.
 */
package de.weltetix.chaosmanager.scanner

import kotlinx.coroutines.CoroutineScope

internal fun setInventoryErrorAction(
    activity: MainActivity,
    e: Exception,
): suspend CoroutineScope.() -> Unit = {
    activity.inventoryError = "Bestand konnte nicht geladen werden: ${e.message.orEmpty()}"
}
