/*
 * Builds a coroutine block that stores the parsed category list on the activity.
 */
package de.weltetix.chaosmanager.scanner

import kotlinx.coroutines.CoroutineScope

internal fun setCategoriesAction(
    activity: MainActivity,
    parsed: List<ProductCategory>,
): suspend CoroutineScope.() -> Unit = {
    activity.categories = parsed
}
