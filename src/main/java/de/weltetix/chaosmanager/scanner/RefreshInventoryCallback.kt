/*
 * Function object that calls MainActivity.refreshInventory when invoked.
 */
package de.weltetix.chaosmanager.scanner

internal class RefreshInventoryCallback(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.refreshInventory()
    }
}
