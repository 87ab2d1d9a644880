/*
 * Carries the gateway endpoint, device and employee codes, and the one-time token from pairing.
 */
package de.weltetix.chaosmanager.scanner

data class PairingQr(
    val endpoint: GatewayEndpoint,
    val deviceCode: String,
    val employeeNumber: String,
    val token: String,
    val hardwareBindingRequired: Boolean,
)
