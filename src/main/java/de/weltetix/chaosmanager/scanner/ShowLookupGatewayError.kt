/*
 * Sets the scan status to report an unreachable gateway during lookup.
 */
package de.weltetix.chaosmanager.scanner

fun MainActivity.showLookupGatewayError() {
    scanStatus = "Gateway nicht erreichbar"
}
