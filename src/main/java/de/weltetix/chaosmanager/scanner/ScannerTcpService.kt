package de.weltetix.chaosmanager.scanner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the connection to the gateway open in the foreground and writes its status and the scans
 * it pushes into prefs scanner_state, where PendingScanPoller reads them.
 */
class ScannerTcpService : Service() {
    @Volatile private var worker: Thread? = null
    @Volatile private var socket: Socket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("gateway", "Gateway", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "gateway")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Gateway-Verbindung")
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }
        if (worker == null || intent?.action == ACTION_RECONNECT) restart()
        return START_STICKY
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun stop() {
        worker?.interrupt()
        worker = null
        runCatching { socket?.close() }
    }

    private fun restart() {
        stop()
        // Set before the thread starts: connectLoop runs only while it is the current worker.
        val next = thread(start = false, isDaemon = true, name = "gateway") { connectLoop() }
        worker = next
        next.start()
    }

    private fun connectLoop() {
        val me = Thread.currentThread()
        while (worker === me) {
            val endpoint = GatewaySettings.endpoint(this)
            val where = "${endpoint.host}:${endpoint.port}"
            var connected = false
            try {
                Socket().use { connection ->
                    socket = connection
                    status("Verbinde mit $where…")
                    connection.connect(InetSocketAddress(endpoint.host, endpoint.port), 5000)
                    connected = true
                    val writer = BufferedWriter(OutputStreamWriter(connection.getOutputStream(), Charsets.UTF_8))
                    val reader = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.UTF_8))
                    GatewayProtocol.prepareConnection(this, connection, reader, writer)
                    // Pushed scans may come after long silence, so no read timeout from here on.
                    connection.soTimeout = 0
                    writer.write("SCAN_SUBSCRIBE\r\n")
                    writer.flush()
                    status("✓ Verbunden mit $where")
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (line.startsWith("SCAN|")) addPendingScan(JSONObject(line.removePrefix("SCAN|")))
                    }
                    status("Verbindung zu $where getrennt")
                }
            } catch (e: Exception) {
                if (worker !== me) return
                status("Gateway $where: ${e.message ?: "nicht erreichbar"}")
                // The gateway may have moved: ask the control plane and retry at once with its address.
                if (!connected && GatewaySettings.refreshFromControlPlane(this) && GatewaySettings.endpoint(this) != endpoint) continue
            }
            try {
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun status(text: String) {
        getSharedPreferences("scanner_state", Context.MODE_PRIVATE).edit().putString("status", text).apply()
    }

    /** Appends a pushed scan; scans already handled by the activity are dropped, so the list stays short and ascending. */
    @Synchronized
    private fun addPendingScan(scan: JSONObject) {
        val preferences = getSharedPreferences("scanner_state", Context.MODE_PRIVATE)
        val handled = preferences.getLong("last_handled_scan_id", 0L)
        val old = runCatching { JSONArray(preferences.getString("pending_scans", "[]")) }.getOrDefault(JSONArray())
        val fresh = JSONArray()
        for (index in 0 until old.length()) {
            old.optJSONObject(index)?.takeIf { it.optLong("id") > handled && it.optLong("id") < scan.optLong("id") }?.let(fresh::put)
        }
        fresh.put(JSONObject().put("id", scan.getLong("id")).put("barcode", scan.getString("barcode")))
        preferences.edit().putString("pending_scans", fresh.toString()).apply()
    }

    companion object {
        const val ACTION_RECONNECT = "de.weltetix.chaosmanager.scanner.RECONNECT"
    }
}
