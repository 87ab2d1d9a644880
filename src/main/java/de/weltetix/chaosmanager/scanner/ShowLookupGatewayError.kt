package de.weltetix.chaosmanager.scanner

fun MainActivity.showLookupGatewayError() {
    // Only the status changes; earlier results stay visible.
    scanType = "Gateway nicht erreichbar"
}
