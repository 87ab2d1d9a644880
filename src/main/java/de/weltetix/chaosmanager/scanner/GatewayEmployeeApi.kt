package de.weltetix.chaosmanager.scanner

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

/** Requests to the gateway over an authenticated connection, one line each way. */
object GatewayEmployeeApi {
    /**
     * Sends [line] and returns the reply line, or null when the gateway closes without one. The
     * socket is closed even when connect, write or read throws; the connect gives up after 3000 ms.
     */
    fun exchange(context: Context, line: String): String? = Socket().use { socket ->
        val endpoint = GatewaySettings.endpoint(context)
        socket.connect(InetSocketAddress(endpoint.host, endpoint.port), 3000)
        val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        GatewayProtocol.prepareConnection(context, socket, reader, writer)
        // The request is one CRLF-terminated line; without the flush readLine would wait.
        writer.write("$line\r\n")
        writer.flush()
        reader.readLine()
    }

    fun request(context: Context, line: String): String =
        exchange(context, line) ?: throw IOException("Gateway hat die Verbindung ohne Antwort beendet.")

    /** Sends `VERB:{json}` (or the bare verb) and returns the payload of `RESULT|payload`; any other answer throws with its text. */
    fun call(context: Context, verb: String, payload: JSONObject?, result: String): String {
        val response = request(context, if (payload == null) verb else "$verb:$payload")
        if (response.startsWith("$result|")) return response.removePrefix("$result|")
        throw IOException(response.substringAfter('|').ifBlank { "Unerwartete Antwort des Gateways." })
    }

    fun lookupLpn(context: Context, lpn: String): JSONObject =
        JSONObject(call(context, "LPN_LOOKUP", JSONObject().put("lpn", lpn.trim()), "LPN_LOOKUP"))

    fun assignLpn(context: Context, lpn: String, productCode: String): String {
        val json = JSONObject(call(context, "LPN_ASSIGN", JSONObject().put("lpn", lpn.trim()).put("product", productCode.trim()), "LPN_ASSIGNED"))
        val product = json.getJSONObject("product")
        return "✓ ${json.optString("lpn")} ist ${product.optString("cm_id")} · ${product.optString("name")} zugeordnet."
    }

    /** Sends the checked identifiers of the entries (their raw text stays on the device) and returns how many the gateway took. */
    fun uploadLabelText(context: Context, selected: List<LabelEvidence>): Int {
        val entries = JSONArray().apply { selected.forEach { put(LabelQueueStore.json(it)) } }
        val payload = JSONObject().put("schema", "cm-label-text-v1").put("entries", entries)
        return JSONObject(call(context, "LABEL_UPLOAD", payload, "LABEL_UPLOADED")).getInt("accepted")
    }
}
