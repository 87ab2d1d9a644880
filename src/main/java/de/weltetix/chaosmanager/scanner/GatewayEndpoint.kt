/*
 * Holds the host and TCP port used to reach the gateway.
 */
package de.weltetix.chaosmanager.scanner

data class GatewayEndpoint(val host: String, val port: Int)
