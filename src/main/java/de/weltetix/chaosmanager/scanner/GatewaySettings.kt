/*
 * Keeps the gateway endpoint and pairing state in private shared preferences. savePairing writes
 * host, port, device code and employee number together with a paired flag, and deviceCode reads
 * them back so GatewayProtocol can decide whether to authenticate as a paired device. endpoint
 * returns the stored address with defaults for missing or invalid values, and
 * refreshFromControlPlane can replace that address with one fetched over HTTPS.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object GatewaySettings {
    private const val PREFS = "scanner_state"
    private const val KEY_HOST = "gateway_host"
    private const val KEY_PORT = "gateway_port"
    private const val KEY_DEVICE = "paired_device_code"
    private const val KEY_EMPLOYEE = "paired_employee_number"
    private const val KEY_PAIRED = "device_paired"
    /**
     * Used whenever no valid host or port is stored.
     */
    const val DEFAULT_HOST = "192.168.11.109"
    const val DEFAULT_PORT = 9981
    fun endpoint(context: Context): GatewayEndpoint {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing host or one of only spaces falls back to the default.
        val host = preferences.getString(KEY_HOST, DEFAULT_HOST).orEmpty().trim().ifBlank { DEFAULT_HOST }
        // Out-of-range ports such as 0 or 70000 are replaced by the default port.
        val port = preferences.getInt(KEY_PORT, DEFAULT_PORT).takeIf { it in 1..65535 } ?: DEFAULT_PORT
        return GatewayEndpoint(host, port)
    }

    /**
     * Returns true only when a valid host and port were stored; any exception, such as a timeout
     * or malformed JSON, yields false via getOrDefault.
     */
    fun refreshFromControlPlane(context: Context): Boolean = runCatching {
        val connection = (URL("https://control.example/api/gateway-config").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4_000
            readTimeout = 4_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            // runCatching is inline, so these early returns leave the whole function with false
            // while still running the finally block.
            if (connection.responseCode !in 200..299) return false
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            if (!json.optBoolean("ok")) return false
            val host = json.optString("host").trim()
            // A missing port becomes the default port.
            val port = json.optInt("port", DEFAULT_PORT)
            // Host must be letters, digits, dots and hyphens, start and end alphanumeric, be at
            // most 253 characters and have no empty label: "gw-1.lan" passes, "-gw" and "a..b"
            // fail.
            if (host.isBlank() || host.length > 253 || !host.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?")) || host.contains("..")) return false
            if (port !in 1..65535) return false
            // apply saves asynchronously; updatedAt is stored but not read anywhere in this
            // object.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_HOST, host)
                .putInt(KEY_PORT, port)
                .putString("gateway_config_updated_at", json.optString("updatedAt"))
                .apply()
            true
        } finally {
            // Releases the connection on every path, including the early false returns.
            connection.disconnect()
        }
    }.getOrDefault(false)
    fun deviceCode(context: Context): String? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Null unless the paired flag is set and the code is non-blank, so a code without the flag
        // counts as unpaired.
        return preferences.getString(KEY_DEVICE, null).takeIf {
            preferences.getBoolean(KEY_PAIRED, false) && !it.isNullOrBlank()
        }
    }

    /**
     * Empty string when no pairing was ever saved.
     */
    fun employeeNumber(context: Context): String = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_EMPLOYEE, "") ?: ""

    /**
     * Overwrites any endpoint fetched earlier with the one from the QR.
     */
    fun savePairing(context: Context, qr: PairingQr) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOST, qr.endpoint.host)
            .putInt(KEY_PORT, qr.endpoint.port)
            .putString(KEY_DEVICE, qr.deviceCode)
            .putString(KEY_EMPLOYEE, qr.employeeNumber)
            .putBoolean(KEY_PAIRED, true)
            .apply()
    }
}
