/*
 * Clears the receive-in-progress flag once a receive request ends.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.finishReceiveRequest() {
    receiveInProgress = false
}
