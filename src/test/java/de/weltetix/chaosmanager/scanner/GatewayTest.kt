/*
 * Covers the device side of the gateway protocol. A device is refused while unpaired, each pushed
 * scan is handled exactly once, and bad or hardware-bound pairing codes are refused.
 * Authentication needs the paired device key, and the gateway address is fetched from the control
 * plane when the stored port is unreachable. Preferences are edited directly to force these states
 * before a restart of the connection.
 */
package de.weltetix.chaosmanager.scanner

import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GatewayTest : AppDriver() {
    /**
     * The socket is closed on return, so the port is free and nothing listens on it.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun pairsThenHandlesEachPushedScanOnce() {
        launch()
        // The app connects on its own after launch and shows the gateway's refusal before any
        // pairing.
        waitFor("refusal of an unpaired device") { activity.gatewayStatus.contains("nicht gekoppelt") }
        pair("1001")
        assertTrue(activity.pairingStatus, activity.pairingStatus.contains("Mitarbeiter 1001"))
        assertTrue(prefs().getBoolean("device_paired", false))
        val id = gateway.pushScan("4006381333931")
        waitForText("Akkuschrauber 18V")
        assertEquals(AppPage.SCAN, activity.currentPage)
        // The pushed scan's id is remembered as the last handled one, and that id is what stops it
        // being handled twice.
        assertEquals(id, activity.lastTcpScanId)
        assertTrue(shows("Gateway-Scanner"))
        // the poller keeps reading the same pending list: the scan must not be handled again
        activity.scanStatus = "gesehen"
        val end = System.currentTimeMillis() + 1500
        waitFor("poll rounds") { System.currentTimeMillis() > end }
        assertEquals("gesehen", activity.scanStatus)
    }

    @Test
    fun refusesBadPairingCodes() {
        launch()
        val qr = gateway.pairingQr(employee = "1001")
        val token = Regex("token=([0-9a-f]+)").find(qr)!!.groupValues[1]
        // Reversing the hex token keeps the format but changes its value, so the QR still parses
        // and must be refused.
        activity.handleScan(qr.replace(token, token.reversed()), false)
        waitFor("refusal") { activity.pairingStatus.startsWith("Kopplung fehlgeschlagen") }
        assertEquals("Pairing fehlgeschlagen", activity.scanStatus)
        activity.handleScan(gateway.pairingQr(employee = "1001", hardwareBinding = true), false)
        waitFor("hardware refusal") { activity.pairingStatus.contains("hardwaregeschützten") }
        // After both refusals no device code has been stored.
        assertEquals(null, GatewaySettings.deviceCode(activity))
    }

    @Test
    fun authenticatesWithTheDeviceKeyOnly() {
        launch()
        pair("1002")
        // a new key under the device's alias: the gateway knows only the paired one
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("chaosmanager_scanner_device_identity_v1")
        // The gateway only knows the public key from the pairing, so the key under the alias now
        // is not the paired one.
        DeviceIdentityKey.publicKeyDer()
        activity.currentPage = AppPage.SETTINGS
        settle()
        click("Verbindung erneut starten")
        waitFor("refused proof") { activity.gatewayStatus.contains("Gerätebindung") }
    }

    @Test
    fun asksTheControlPlaneWhenTheGatewayCannotBeReached() {
        // The control plane listens on 443 with the key store from target/control-plane.p12.
        gateway.startControlPlane(443, File("target/control-plane.p12"))
        launch()
        pair("1001")
        // A closed port and an empty status force an unreachable gateway with no old status left
        // on screen.
        prefs().edit().putInt("gateway_port", closedPort()).putString("status", "").commit()
        activity.restartConnection()
        startServices()
        // The app asked the control plane and wrote the gateway's real port back into its
        // preferences.
        waitFor("the control plane's address") { prefs().getInt("gateway_port", 0) == gateway.port }
        assertTrue(prefs().getString("gateway_config_updated_at", "")!!.isNotBlank())
        waitFor("connection") { activity.gatewayStatus.startsWith("✓ Verbunden mit 127.0.0.1:${gateway.port}") }
    }
}
