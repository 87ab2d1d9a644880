/*
 * Base class for Robolectric tests of MainActivity that drive the real screens through their
 * Compose semantics. Before each test it records every created view root and points the gateway
 * settings in scanner_state at the shared gateway in the companion. After each test it tears down
 * the activity and the service and lets the main looper drain. Robolectric starts no services and
 * answers no permission requests, so startServices does both and is called after every click and
 * wait step. This way ScannerTcpService runs in the same process as the screens.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import de.weltetix.chaosmanager.standin.AndroidKeyStoreStandIn
import de.weltetix.chaosmanager.standin.GatewayStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part for tests and the start: the gateway stand-in on 127.0.0.1 with the settings
 * pointed at it, the AndroidKeyStore stand-in, the services the app asks for, and a driver that
 * reads and uses the Compose screens through their semantics.
 */
abstract class AppDriver {
    /**
     * Every Compose view root created while a test runs; nodes() walks only those still attached.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * One service instance per test, created on the first start request and reused for later
     * intents.
     */
    private var service: ScannerTcpService? = null

    @Before
    fun hostUp() {
        AndroidKeyStoreStandIn.install()
        // Compose keeps one frame clock per thread, bound to the Choreographer of the first test;
        // Robolectric makes a new one for each test, so the next screen gets a fresh clock.
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // commit rather than apply, so the settings are on disk before the activity or the service
        // reads them.
        prefs().edit().putString("gateway_host", "127.0.0.1").putInt("gateway_port", gateway.port).commit()
    }

    @After
    fun hostDown() {
        System.clearProperty("chaosmanager.camera.image")
        // Ends the service's gateway thread and closes its socket before the next test connects.
        service?.onDestroy()
        // Compose's main dispatcher outlives the test: let it finish what it scheduled, or the
        // next test's screens would never recompose.
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        settle(10)
        ViewRootForTest.onViewCreatedCallback = null
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("scanner_state", Context.MODE_PRIVATE)

    fun launch(): MainActivity {
        // Starts from no roots, so only this activity's screens are searched.
        roots.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        startServices()
        settle()
        return activity
    }

    /**
     * The permission request already answered, compared by identity so each request is granted
     * once.
     */
    private var answered: Any? = null

    /** The phone's part: starts what the app asked for with startForegroundService, and grants the permissions it asks for. */
    fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val request = if (::controller.isInitialized) shadowOf(activity).lastRequestedPermission else null
        if (request != null && request !== answered) {
            answered = request
            app.grantPermissions(*request.requestedPermissions)
            // An all-zero result array reports every permission as granted, PERMISSION_GRANTED
            // being 0.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        while (true) {
            // Drains every queued start, so a later RECONNECT intent reaches the running service's
            // onStartCommand.
            val intent = app.nextStartedService ?: return
            val running = service ?: Robolectric.buildService(ScannerTcpService::class.java, intent).create().get().also { service = it }
            running.onStartCommand(intent, 0, 1)
        }
    }

    /** Lets the main thread run for [frames] frames; state written outside a composition is applied first, as the phone would soon. */
    fun settle(frames: Int = 5) = repeat(frames) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    /**
     * Roots are walked in creation order, so the last match comes from the newest root, such as an
     * open dialog over the page.
     */
    private fun node(text: String) = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        ?: throw AssertionError("no '$text' in ${texts()}")

    private fun clickable(text: String): SemanticsNode {
        var node: SemanticsNode? = node(text)
        // Text sits inside its button, so climb to the nearest ancestor with a click action.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return node ?: throw AssertionError("'$text' is not clickable")
    }

    /**
     * Any failure to find the node counts as not yet enabled, so this also waits for text that has
     * not appeared.
     */
    fun waitForEnabled(text: String) = waitFor("'$text' enabled") { runCatching { SemanticsProperties.Disabled !in clickable(text).config }.getOrDefault(false) }

    /** Clicks the clickable around the (last) node showing exactly [text], once it is enabled. */
    fun click(text: String) {
        waitForEnabled(text)
        // Invokes the click action directly, not as a touch; the settle and startServices after it
        // let the app react and start what it asked for.
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        startServices()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        var node: SemanticsNode? = node(label)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        // Like click, climbs from the label to the field that owns the SetText action.
        val action = node?.config?.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("'$label' is no text field")
        // a field that kept the focus would take the text into its old editing session
        roots.forEach { it.view.clearFocus() }
        settle(1)
        action.invoke(AnnotatedString(value))
        settle()
    }

    fun waitFor(what: String, seconds: Long = 15, condition: () -> Boolean) {
        // Polls every 10 ms of real time, advancing one frame and pending service starts between
        // checks; the timeout message lists the whole screen.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timeout: $what; screen: ${texts()}")
            Thread.sleep(10)
            settle(1)
            startServices()
        }
    }

    fun waitForText(text: String, seconds: Long = 15) = waitFor("'$text'", seconds) { shows(text) }

    /** Pairs the device with the stand-in through the app's own QR handling and waits for the connection. */
    fun pair(employee: String = "1001") {
        // The QR text goes through handleScan exactly as a camera read does, with false as in
        // ScanCamera.
        activity.handleScan(gateway.pairingQr(employee = employee), false)
        waitFor("pairing") { activity.pairingStatus.startsWith("✓") }
        // Pairing must finish first; only then does the service report a connection.
        waitFor("connection") { activity.gatewayStatus.startsWith("✓ Verbunden") }
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Filled white first, so transparent areas of the window come out white in the PNG.
        Canvas(bitmap).apply { drawColor(Color.WHITE); view.draw(this) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A picture for the camera: a barcode of [format] (if any) above lines of printed text. */
    fun picture(name: String, format: BarcodeFormat?, code: String, lines: List<String> = emptyList()): File {
        // QR codes are drawn 300×300, linear codes 760 wide and 300 high.
        val matrix = format?.let { MultiFormatWriter().encode(code, it, if (it == BarcodeFormat.QR_CODE) 300 else 760, 300) }
        // Leaves 420 px for the barcode area plus 90 px per text line, so two lines give a height
        // of 600.
        val bitmap = Bitmap.createBitmap(1200, 420 + lines.size * 90, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 56f; typeface = Typeface.SANS_SERIF }
        // One 1-pixel rectangle per set module, offset by a 60 px margin.
        if (matrix != null) for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) canvas.drawRect(60f + x, 60f + y, 61f + x, 61f + y, ink)
        }
        lines.forEachIndexed { index, line -> canvas.drawText(line, 60f, 460f + index * 90, ink) }
        // Written under target relative to the working directory; the absolute file is returned so
        // its path works from anywhere.
        return File("target", name).absoluteFile.also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    companion object {
        /**
         * Started lazily once and shared by every test in the JVM, so its port stays the same
         * across tests.
         */
        val gateway: GatewayStandIn by lazy { GatewayStandIn().start() }
    }
}
