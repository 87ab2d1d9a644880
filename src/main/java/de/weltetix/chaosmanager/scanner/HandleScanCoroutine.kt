/*
 * Parses a scanned pairing code against the configured gateway endpoint and sends the pairing.
 * Then, on the main thread, it updates the status texts, requests a TCP service reconnect and
 * refreshes categories. An exception from any of these steps becomes a failure status instead.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HandleScanCoroutine(
    private val barcode: String,
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            val endpoint = GatewaySettings.endpoint(activity)
            val pairing = PairingQrParser.parse(barcode, endpoint)

            GatewayProtocol.sendPairing(activity, pairing)

            withContext(Dispatchers.Main) {
                activity.pairingStatus =
                    "✓ Gekoppelt: ${pairing.deviceCode} · Mitarbeiter ${pairing.employeeNumber}"
                activity.gatewayStatus = "Verbinde mit ${pairing.endpoint.host}:${pairing.endpoint.port} …"
                // The reconnect is requested only while the activity is at least STARTED;
                // otherwise that step is skipped, but categories still refresh.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    ContextCompat.startForegroundService(
                        activity,
                        Intent(activity, ScannerTcpService::class.java)
                            .setAction(ScannerTcpService.ACTION_RECONNECT),
                    )
                }
                activity.refreshCategories()
            }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                // A null exception message falls back to a fixed German text.
                activity.pairingStatus = "Kopplung fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}"
                activity.scanStatus = "Pairing fehlgeschlagen"
            }
        }
    }
}
