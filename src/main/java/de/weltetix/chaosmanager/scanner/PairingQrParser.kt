/*
 * Turns a scanned pairing-QR string into a PairingQr, or throws IllegalArgumentException with a
 * German message for the user. Query parameters are read and trimmed first. Host and port fall
 * back to the existing endpoint when blank. Each value is then checked against a pattern or range
 * before the result is built.
 */
package de.weltetix.chaosmanager.scanner

import android.net.Uri

object PairingQrParser {
    fun parse(raw: String, existingEndpoint: GatewayEndpoint): PairingQr {
        val uri = Uri.parse(raw.trim())
        require(
            uri.scheme.equals("CHAOSMANAGER", ignoreCase = true) &&
                uri.host.equals("pair", ignoreCase = true),
        ) { "Das ist kein ChaosManager-Gerätecode. Bitte den Pairing-QR aus der Admin-Verwaltung scannen." }

        val deviceCode = uri.getQueryParameter("device")?.trim().orEmpty()
        val employeeNumber = uri.getQueryParameter("employee")?.trim().orEmpty()
        val token = uri.getQueryParameter("token")?.trim().orEmpty()
        // A blank or absent host keeps the current gateway, so a QR may carry only credentials.
        val host = uri.getQueryParameter("host")?.trim().orEmpty().ifBlank { existingEndpoint.host }
        val port = uri.getQueryParameter("port")?.trim().orEmpty().let {
            // A port that is present but not numeric throws here instead of falling back; for
            // example, "80a" fails.
            if (it.isBlank()) existingEndpoint.port else requireNotNull(it.toIntOrNull()) {
                "Der Pairing-Code enthält keinen gültigen Gateway-Port."
            }
        }
        // A missing or non-numeric expires becomes 0, which the 1..900 check below rejects; the
        // value is only validated, never stored.
        val expiresSeconds = uri.getQueryParameter("expires")?.toIntOrNull() ?: 0

        require(deviceCode.matches(Regex("[A-Za-z0-9_-]{2,64}"))) {
            "Die Gerätekennung im QR-Code ist ungültig."
        }
        require(employeeNumber.matches(Regex("[A-Za-z0-9_-]{1,32}"))) {
            "Die Mitarbeiterkennung im QR-Code ist ungültig."
        }
        require(token.matches(Regex("[A-Fa-f0-9]{32,128}"))) {
            "Der einmalige Pairing-Token ist ungültig."
        }
        require(expiresSeconds in 1..900) { "Der Pairing-Code hat keine gültige Ablaufzeit." }
        require(port in 1..65535) { "Der Gateway-Port liegt außerhalb des gültigen Bereichs." }
        // The host must start and end alphanumeric and contain no double dots; for example,
        // "gw.local" passes, while "-gw" and "a..b" fail.
        require(
            host.length in 1..253 &&
                host.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?")) &&
                !host.contains("..")
        ) { "Die Gateway-Adresse im QR-Code ist ungültig." }

        return PairingQr(
            endpoint = GatewayEndpoint(host, port),
            deviceCode = deviceCode,
            employeeNumber = employeeNumber,
            token = token,
            hardwareBindingRequired = uri.getQueryParameter("hardware_binding")
                .equals("required", ignoreCase = true),
        )
    }
}
