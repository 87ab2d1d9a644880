/*
 * Checks both uses of the scan page camera. First a pairing QR for employee 1002 is presented,
 * then an EAN-13 label. The picture path is passed through the system property
 * chaosmanager.camera.image, which is set before launch and then swapped during the test. The
 * barcode must finally resolve to the product, and its code must be shown with the source
 * "Kamera".
 */
package de.weltetix.chaosmanager.scanner

import com.google.zxing.BarcodeFormat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest : AppDriver() {
    @Test
    fun scanPageCameraPairsWithAQrCodeThenFindsAProductByItsBarcode() {
        System.setProperty("chaosmanager.camera.image", picture("pair.png", BarcodeFormat.QR_CODE, gateway.pairingQr(employee = "1002")).path)
        launch()
        click("▦ Scannen")
        click("Kamera erlauben")
        // the QR stays in view and the camera keeps reading it: its one-time token is sent only once
        val qr = File(System.getProperty("chaosmanager.camera.image"))
        // The file's modification time is renewed on every poll round. The wait also needs 4.5 s
        // to pass, so the same QR stays presented well after a quick pairing; the employee check
        // below then shows that the repeated reads left the pairing intact.
        val inView = System.currentTimeMillis() + 4500
        waitFor("pairing through the camera") {
            qr.setLastModified(System.currentTimeMillis())
            activity.pairingStatus.startsWith("✓ Gekoppelt") && System.currentTimeMillis() > inView
        }
        assertEquals("1002", GatewaySettings.employeeNumber(activity))
        waitFor("connection") { activity.gatewayStatus.startsWith("✓ Verbunden") }
        val label = picture("ean.png", BarcodeFormat.EAN_13, "4006381333931", listOf("Akkuschrauber 18V"))
        System.setProperty("chaosmanager.camera.image", label.path)
        waitForText("Akkuschrauber 18V")
        assertEquals(AppPage.SCAN, activity.currentPage)
        // Both the product name and its CM code must appear, and the scan must be marked as coming
        // from the camera.
        waitForText("Code: CM-000001 · Kamera")
    }
}
