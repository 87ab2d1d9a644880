/*
 * Speaks a line-based text protocol with the gateway over TCP, each message ending in CRLF.
 * sendPairing opens its own socket, sends the device's public key with the QR's pairing data and,
 * once the gateway confirms, stores the pairing through GatewaySettings. prepareConnection runs on
 * a caller's already open socket before any other traffic, choosing a plain greeting or a signed
 * challenge depending on whether a pairing is stored. Each gateway rejection surfaces as an
 * IOException carrying the gateway's reply or a fallback message.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import android.util.Base64
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import org.json.JSONException
import org.json.JSONObject

object GatewayProtocol {
    /**
     * Expects the socket connected and both streams wrapped around it; on a normal return the
     * handshake is done and the caller continues on the same reader and writer.
     */
    fun prepareConnection(
        context: Context,
        socket: Socket,
        reader: BufferedReader,
        writer: BufferedWriter
    ) {
        // Ten-second read timeout so a silent gateway makes readLine throw instead of blocking
        // indefinitely.
        socket.soTimeout = 10_000
        val deviceCode = GatewaySettings.deviceCode(context)
        // No stored pairing: announce with APP_READY and expect the gateway to echo exactly that
        // back.
        if (deviceCode == null) {
            writer.write("APP_READY\r\n")
            writer.flush()
            // orEmpty turns end of stream (null) into an empty string, which the checks below
            // treat as a rejection with the fallback text.
            val response = reader.readLine().orEmpty()
            if (response.startsWith("PAIR_REQUIRED")) {
                throw IOException("Gerät noch nicht gekoppelt. Bitte den Pairing-QR scannen.")
            }
            if (response != "APP_READY") {
                throw IOException(response.ifBlank { "Gateway hat die Verbindung abgelehnt." })
            }
            return
        }

        // Paired path: identify by device code, then answer the gateway's nonce with a signature
        // from the device key.
        writer.write("DEVICE_AUTH|$deviceCode\r\n")
        writer.flush()
        val challengeLine = reader.readLine().orEmpty()
        if (!challengeLine.startsWith("AUTH_CHALLENGE|")) {
            throw IOException(challengeLine.ifBlank { "Gateway-Authentifizierung fehlgeschlagen." })
        }
        // Everything after the prefix is the nonce, e.g. "AUTH_CHALLENGE|abc123" gives "abc123" to
        // sign.
        val nonce = challengeLine.removePrefix("AUTH_CHALLENGE|")
        // NO_WRAP keeps the Base64 proof free of line breaks, which would otherwise split the
        // line-based message.
        val proof = Base64.encodeToString(DeviceIdentityKey.sign(nonce), Base64.NO_WRAP)
        writer.write("DEVICE_PROOF|$proof\r\n")
        writer.flush()
        val response = reader.readLine().orEmpty()
        if (response != "AUTH_OK") {
            // Strips the AUTH_ERROR| prefix so the gateway's reason becomes the exception message;
            // an empty reason falls back to the default text.
            throw IOException(response.removePrefix("AUTH_ERROR|").ifBlank { "Gerätebindung wurde abgelehnt." })
        }
    }
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        InvalidKeySpecException::class,
        JSONException::class
    )
    fun sendPairing(context: Context, qr: PairingQr) {
        val publicKey = DeviceIdentityKey.publicKeyDer()
        // Refuses before any network traffic when the QR demands hardware binding and the key is
        // not hardware-backed; check throws IllegalStateException.
        check(!qr.hardwareBindingRequired || DeviceIdentityKey.hasHardwareBackedKey()) {
            "Dieses Handy stellt keinen hardwaregeschützten Geräteschlüssel bereit. Pairing wurde nicht ausgeführt."
        }
        // One JSON line binding device code, employee number and token to the Base64 DER public
        // key from DeviceIdentityKey, which also signs the challenges in prepareConnection.
        val proof = JSONObject()
            .put("device", qr.deviceCode)
            .put("employee", qr.employeeNumber)
            .put("token", qr.token)
            .put("public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP))
            .toString()
        Socket().use { socket ->
            socket.soTimeout = 10_000
            // Five seconds to connect, ten to wait for the reply.
            socket.connect(InetSocketAddress(qr.endpoint.host, qr.endpoint.port), 5000)
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            writer.write("DEVICE_PAIR|$proof\r\n")
            writer.flush()
            val response = reader.readLine().orEmpty()
            // Only a DEVICE_PAIRED| reply counts as success; a DEVICE_PAIR_ERROR| prefix is
            // stripped to leave the gateway's reason.
            if (!response.startsWith("DEVICE_PAIRED|")) {
                throw IOException(response.removePrefix("DEVICE_PAIR_ERROR|").ifBlank { "Gateway konnte das Gerät nicht koppeln." })
            }
        }
        // Saved only after the gateway confirmed and the socket is closed, so a failed pairing
        // leaves stored state untouched.
        GatewaySettings.savePairing(context, qr)
    }
}
