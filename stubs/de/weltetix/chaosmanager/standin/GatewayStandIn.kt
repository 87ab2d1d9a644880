// Stand-in for the warehouse gateway server, which can't be had here: a small in-memory server for the
// line-based TCP protocol (pairing via QR token, RSA device authentication, warehouse requests, pushed
// scans) on 127.0.0.1 only, plus an optional HTTPS control plane serving /api/gateway-config.
package de.weltetix.chaosmanager.standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class GatewayStandIn : Closeable {
    private class PairToken(val device: String, val employee: String, val expiresAtMillis: Long, var used: Boolean = false)
    private class Device(val employee: String, val key: PublicKey)
    private class Out(socket: Socket) {
        private val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
        @Synchronized fun send(line: String) {
            writer.write(line.replace('\r', ' ').replace('\n', ' ') + "\r\n")
            writer.flush()
        }
    }

    private val data = StandInData()
    private val tokens = HashMap<String, PairToken>()
    private val devices = HashMap<String, Device>()
    private val subscribers = CopyOnWriteArrayList<Out>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val scanIds = AtomicLong()
    private val deviceNumbers = AtomicInteger()
    private var server: ServerSocket? = null
    private var https: HttpsServer? = null

    val port: Int get() = server?.localPort ?: error("GatewayStandIn not started")

    fun start(port: Int = 0): GatewayStandIn {
        val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        server = s
        thread(isDaemon = true, name = "gateway-standin-accept") {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: IOException) { break }
                sockets += c
                thread(isDaemon = true, name = "gateway-standin-conn") { serve(c) }
            }
        }
        return this
    }

    /** Issues a one-time token and returns the CHAOSMANAGER://pair?... QR text pointing at 127.0.0.1:port. */
    fun pairingQr(
        employee: String = "1001",
        device: String = "SCANNER-" + deviceNumbers.incrementAndGet(),
        hardwareBinding: Boolean = false,
        expiresSeconds: Int = 600,
    ): String {
        require(expiresSeconds in 1..900) { "expiresSeconds must be 1..900" }
        val token = randomHex(16)
        synchronized(this) { tokens[token] = PairToken(device, employee, System.currentTimeMillis() + expiresSeconds * 1000L) }
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return "CHAOSMANAGER://pair?host=127.0.0.1&port=$port&device=${enc(device)}&employee=${enc(employee)}" +
            "&token=$token&expires=$expiresSeconds" + if (hardwareBinding) "&hardware_binding=required" else ""
    }

    /** Sends SCAN|{"id","barcode"} to every subscribed connection; ids ascend from 1. */
    fun pushScan(barcode: String): Long {
        val id = scanIds.incrementAndGet()
        val line = "SCAN|" + JSONObject().put("id", id).put("barcode", barcode)
        for (out in subscribers) try { out.send(line) } catch (e: IOException) { subscribers -= out }
        return id
    }

    internal fun stockOf(code: String): Int? = data.stockOf(code)

    private fun serve(socket: Socket) {
        val out = Out(socket)
        try {
            val input = socket.getInputStream().bufferedReader(Charsets.UTF_8)
            val first = input.readLine() ?: return
            val employee = when {
                first.trim() == "APP_READY" -> return out.send("PAIR_REQUIRED|Gerät nicht gekoppelt. Bitte Pairing-QR scannen.")
                first.startsWith("DEVICE_PAIR|") -> return out.send(pair(first.substringAfter('|')))
                first.startsWith("DEVICE_AUTH|") -> authenticate(first.substringAfter('|').trim(), input, out) ?: return
                else -> return out.send("ERROR|Unbekannte Anfrage")
            }
            while (true) {
                val line = input.readLine() ?: break
                if (line.isBlank()) continue
                if (line.substringBefore(':').trim() == "SCAN_SUBSCRIBE") synchronized(out) {
                    subscribers.addIfAbsent(out) // registered before the answer, so a scan pushed right after it is not lost
                    out.send("SCAN_SUBSCRIBED")
                } else out.send(data.handle(line, employee))
            }
        } catch (e: IOException) {
            // client went away
        } finally {
            subscribers -= out
            sockets -= socket
            try { socket.close() } catch (e: IOException) {}
        }
    }

    private fun pair(body: String): String = synchronized(this) {
        try {
            val j = try { JSONObject(body) } catch (e: JSONException) { fail("Ungültige Pairing-Daten.") }
            val device = j.optString("device").trim()
            val employee = j.optString("employee").trim()
            val t = tokens[j.optString("token").trim().lowercase()] ?: fail("Unbekannter Pairing-Token.")
            if (t.used) fail("Pairing-Token wurde bereits verwendet.")
            if (System.currentTimeMillis() > t.expiresAtMillis) fail("Pairing-Token ist abgelaufen.")
            if (t.device != device || t.employee != employee) fail("Pairing-Token gilt für ein anderes Gerät oder einen anderen Mitarbeiter.")
            if (employee !in data.employees) fail("Unbekannter Mitarbeiter.")
            val key = try {
                KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(j.optString("public_key").trim())))
            } catch (e: Exception) { fail("Ungültiger öffentlicher Schlüssel.") }
            t.used = true
            devices[device] = Device(employee, key)
            "DEVICE_PAIRED|" + JSONObject().put("device", device).put("employee", employee)
        } catch (e: Fail) {
            "DEVICE_PAIR_ERROR|" + e.message
        }
    }

    /** DEVICE_AUTH / AUTH_CHALLENGE / DEVICE_PROOF; returns the paired employee, or null when refused. */
    private fun authenticate(deviceCode: String, input: BufferedReader, out: Out): String? {
        val device = synchronized(this) { devices[deviceCode] }
            ?: run { out.send("AUTH_ERROR|Gerät ist nicht gekoppelt."); return null }
        val nonce = randomHex(32)
        out.send("AUTH_CHALLENGE|$nonce")
        val proof = input.readLine() ?: return null
        val ok = proof.startsWith("DEVICE_PROOF|") && try {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(device.key)
                update(nonce.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(proof.substringAfter('|').trim()))
            }
        } catch (e: Exception) { false }
        out.send(if (ok) "AUTH_OK" else "AUTH_ERROR|Gerätebindung ungültig.")
        return if (ok) device.employee else null
    }

    /** HTTPS on 127.0.0.1:[httpsPort]: GET /api/gateway-config; creates [keyStoreFile] with keytool if missing. */
    fun startControlPlane(httpsPort: Int = 443, keyStoreFile: File) {
        val pass = "changeit".toCharArray()
        if (!keyStoreFile.exists()) {
            keyStoreFile.absoluteFile.parentFile?.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "control", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=control.example",
                "-ext", "SAN=dns:control.example", "-validity", "365", "-storetype", "PKCS12", "-keystore", keyStoreFile.path,
                "-storepass", "changeit", "-keypass", "changeit",
            ).redirectErrorStream(true).start()
            val log = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $log" }
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val srv = HttpsServer.create(InetSocketAddress("127.0.0.1", httpsPort), 0)
        srv.httpsConfigurator = HttpsConfigurator(ssl)
        srv.createContext("/api/gateway-config") { ex ->
            try {
                val ok = ex.requestMethod == "GET"
                val body = (if (ok) JSONObject().put("ok", true).put("host", "127.0.0.1").put("port", port).put("updatedAt", iso())
                    else JSONObject().put("ok", false)).toString().toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(if (ok) 200 else 405, body.size.toLong())
                ex.responseBody.write(body)
            } finally { ex.close() }
        }
        srv.start()
        https = srv
    }

    override fun close() {
        https?.stop(0)
        server?.close()
        sockets.forEach { try { it.close() } catch (e: IOException) {} }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            val g = GatewayStandIn().start(option("--port")?.toInt() ?: 0)
            option("--control-plane")?.let { g.startControlPlane(443, File(it)) }
            println("GATEWAY 127.0.0.1:${g.port}")
            println("PAIR_QR ${g.pairingQr()}")
            for (line in generateSequence(::readLine)) {
                val words = line.trim().split(Regex("\\s+"))
                val rest = line.trim().substringAfter(' ', "").trim()
                when (words[0]) {
                    "quit" -> break
                    "scan" -> println("SCAN_ID ${g.pushScan(rest)}")
                    "qr" -> println("PAIR_QR " + g.pairingQr(words.drop(1).firstOrNull { !it.startsWith("--") } ?: "1001",
                        hardwareBinding = "--hardware" in words))
                    "stock" -> println("STOCK $rest ${g.stockOf(rest) ?: "unbekannt"}")
                    "" -> {}
                    else -> println("? scan <code> | qr [employee] [--hardware] | stock <cm_id> | quit")
                }
            }
            g.close()
        }
    }
}
