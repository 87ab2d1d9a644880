/*
 * Sets the receive status to report an unreachable gateway on receipt.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.showReceiveGatewayError() {
    receiveStatus = "Gateway nicht erreichbar"
}
