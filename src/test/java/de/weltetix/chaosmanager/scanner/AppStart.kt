/*
 * Drives the whole app from the command line and reports what it ends up showing. It may first
 * make the app device owner, then launches, and waits until the shown gateway status equals the
 * status the service stored, once that status no longer starts with "Verbinde mit". It then runs
 * each step of the list in order, on the same activity and gateway, so a camera picture set by one
 * step is what later clicks see. Last it prints started activities, the current page and the
 * screen texts, and saves a screenshot. An unknown verb stops the run with an exception before any
 * of this report.
 */
package de.weltetix.chaosmanager.scanner

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.google.zxing.BarcodeFormat
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: runs the app under Robolectric against the gateway stand-in, does the steps
 * of -Dapp.steps (separated by ';'), then prints the screen's texts and saves a screenshot
 * (-Dapp.screenshot, default target/screen.png). Steps: click:TEXT, type:LABEL=VALUE,
 * pair[:EMPLOYEE], qr[:EMPLOYEE] (prints a pairing QR of the stand-in), push:CODE (the gateway
 * pushes a scan), camera:IMAGE or camera:FORMAT:CODE (the camera's picture: a file, or a barcode of a
 * ZXing format), camera-pair[:EMPLOYEE] (a pairing QR of the stand-in before the camera), expect:TEXT,
 * wait:SECONDS, show.
 * -Dapp.deviceOwner=true makes the app the device owner before the start, as on a provisioned
 * phone. Activities the app started (phone, SMS, Android settings) are printed as STARTED.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppDriver() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The owner is set before launch() so that the app already sees a managed device when it
        // starts.
        if (System.getProperty("app.deviceOwner") == "true") {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, ChaosDeviceAdminReceiver::class.java))
        }
        launch()
        // The service's own answer, shown on the screen: not the app's default text, nor "Verbinde mit …" while it connects.
        waitFor("gateway status", 20) { prefs().getString("status", null)?.takeUnless { it.startsWith("Verbinde mit") } == activity.gatewayStatus }
        // Steps are split on ';' and trimmed, and empty pieces are dropped, so "click:X; ;show;"
        // gives exactly two steps.
        System.getProperty("app.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, argument) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("STEP $step")
            when (verb) {
                "click" -> click(argument)
                "type" -> argument.split('=', limit = 2).let { type(it[0], it.getOrElse(1) { "" }) }
                "pair" -> pair(argument.ifBlank { "1001" })
                "qr" -> println("PAIR_QR " + gateway.pairingQr(employee = argument.ifBlank { "1001" }))
                "push" -> println("PUSHED SCAN ${gateway.pushScan(argument)}")
                "camera" -> System.setProperty("chaosmanager.camera.image", File(argument).takeIf { it.exists() }?.absolutePath
                    ?: argument.split(':', limit = 2).let { picture("camera.png", BarcodeFormat.valueOf(it[0]), it[1]).path })
                "camera-pair" -> System.setProperty("chaosmanager.camera.image",
                    picture("camera.png", BarcodeFormat.QR_CODE, gateway.pairingQr(employee = argument.ifBlank { "1001" })).path)
                "expect" -> waitForText(argument, 30)
                "wait" -> (argument.toDoubleOrNull() ?: 1.0).let { seconds -> val end = System.currentTimeMillis() + (seconds * 1000).toLong(); waitFor("wait") { System.currentTimeMillis() > end } }
                "show" -> println("SCREEN ${texts()}")
                else -> throw IllegalArgumentException("unknown step $step")
            }
        }
        // Work that later steps started is given time to finish before the report.
        settle(20)
        println("GATEWAY 127.0.0.1:${gateway.port}")
        // Each read of nextStartedActivity consumes the most recent intent, so the sequence ends
        // at null and is reversed to print the activities in the order they were started.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { println("STARTED $it") }
        println("PAGE ${activity.currentPage}")
        texts().forEach { println("TEXT $it") }
        // A relative path resolves against the working directory of the test run.
        val shot = File(System.getProperty("app.screenshot", "target/screen.png")).absoluteFile
        screenshot(shot)
        println("SCREENSHOT $shot")
    }
}
