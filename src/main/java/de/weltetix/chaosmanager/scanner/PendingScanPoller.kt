/*
 * Loops every 200 ms while the scope is active. Each round copies the stored gateway status into
 * the activity, then replays stored pending scans whose id exceeds the last handled one. Each
 * replayed id is saved in memory and in preferences before handleScan runs.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONArray

internal class PendingScanPoller(
    private val activity: MainActivity
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val preferences = activity.getSharedPreferences("scanner_state", Context.MODE_PRIVATE)
            activity.gatewayStatus =
                preferences.getString("status", "Verbinde mit ${GatewaySettings.DEFAULT_HOST}:${GatewaySettings.DEFAULT_PORT}…")
                    .orEmpty()
            val pendingScans = runCatching {
                // If the JSON cannot be parsed, the round uses an empty array, so no scans are
                // handled but the loop keeps running.
                JSONArray(preferences.getString("pending_scans", "[]"))
            }.getOrDefault(JSONArray())

            for (index in 0 until pendingScans.length()) {
                val item = pendingScans.optJSONObject(index) ?: continue
                val id = item.optLong("id", -1L)
                val code = item.optString("barcode").trim()

                // Only scans newer than the last handled one are processed
                if (id > activity.lastTcpScanId && code.isNotBlank()) {
                    activity.lastTcpScanId = id
                    preferences.edit().putLong("last_handled_scan_id", id).apply()
                    activity.handleScan(code, true)
                }
            }

            delay(200)
        }
    }
}
