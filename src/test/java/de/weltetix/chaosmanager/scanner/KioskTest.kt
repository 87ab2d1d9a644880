/*
 * Tests the kiosk features against Robolectric's device-policy, package and activity shadows. It
 * covers the admin PIN and its lockout, and turning on lock task mode with the dialer and SMS apps
 * allowed and the app as persistent home. It also covers admin maintenance and its relock, the
 * phone and SMS buttons, and the managed-provisioning answers. Every PIN action goes through
 * dialog(), which clicks, fills, confirms, waits for the check and returns the screen texts for
 * the assertions. Device ownership is granted through the shadow before launch where a test needs
 * a managed device.
 */
package de.weltetix.chaosmanager.scanner

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager as Dpm
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskTest : AppDriver() {
    /**
     * Getters are read again on every use, so lockTaskPackages always gives the current policy
     * state.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val policy get() = app.getSystemService(Dpm::class.java)
    private val admin get() = ComponentName(app, ChaosDeviceAdminReceiver::class.java)
    private val lockTaskPackages get() = policy.getLockTaskPackages(admin).toList()

    private fun openSettings() { click("⚙ Weitere Funktionen und Gerätestatus"); click("⚙ Gerätestatus") }

    /** Opens a kiosk dialog, fills it, confirms; the screen once the PIN check is over. */
    private fun dialog(button: String, pin: String?, newPin: String? = null, repeated: String? = newPin): List<String> {
        click(button)
        pin?.let { type("PIN", it) }
        // repeated is non-null here whenever newPin is, unless a caller passes null on purpose.
        newPin?.let { type("Neuer PIN", it); type("Neuen PIN wiederholen", repeated!!) }
        click("Bestätigen")
        waitFor("PIN check") { !shows("Prüfen …") }
        return texts()
    }

    /** Installs an app with an activity for [action] (and [scheme]), as a phone's dialer or SMS app. */
    private fun installApp(pkg: String, action: String, scheme: String? = null) = ComponentName(pkg, "$pkg.Main").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); scheme?.let(::addDataScheme) })
    }

    @Test
    fun adminPinIsSetChangedAndLocksOutFromTheFifthWrongPin() {
        launch(); openSettings()
        // An unmanaged device offers no kiosk switch.
        assertTrue(shows("Nicht verwaltet · keine Android-Menüsperre aktiv.") && !shows("Kiosk aktivieren"))
        // 5 digits are below the 6 to 12 allowed.
        assertTrue(dialog("Admin-PIN festlegen", null, "12345").contains("Bitte 6 bis 12 Ziffern verwenden."))
        assertTrue(dialog("Admin-PIN festlegen", null, "123456", "123465").contains("Die neuen PINs stimmen nicht überein."))
        assertTrue(dialog("Admin-PIN festlegen", null, "123456").contains("Admin-PIN gespeichert."))
        // Five wrong PINs in a row set the block.
        repeat(5) { assertTrue(dialog("Admin-PIN ändern", "999999", "654321").contains("PIN nicht korrekt.")) }
        val kiosk = app.getSharedPreferences("cm_kiosk", Context.MODE_PRIVATE)
        // The block reaches more than 50 s into the future.
        assertTrue(kiosk.getLong("blocked_until", 0) > System.currentTimeMillis() + 50_000)
        // While blocked, even the correct PIN is refused.
        assertTrue(dialog("Admin-PIN ändern", "123456", "654321").contains("Zu viele Versuche. Bitte später erneut versuchen."))
        // Moving blocked_until to now lifts the block without waiting.
        kiosk.edit().putLong("blocked_until", System.currentTimeMillis()).commit()
        // The right PIN closes the dialog, so "Bestätigen" is gone; this changes the PIN to
        // 654321.
        assertTrue(!dialog("Admin-PIN ändern", "123456", "654321").contains("Bestätigen"))
        // 123456 is now the old PIN and is wrong.
        assertTrue(dialog("Admin-PIN ändern", "123456", "111111").contains("PIN nicht korrekt."))
        // The count is 1, not 6: the successful change reset the earlier attempts.
        assertEquals(1, kiosk.getInt("attempts", 0))
    }

    @Test
    fun kioskIsActivatedOnDeviceOwnerOpensMaintenanceAndRelocks() {
        // The owner must exist before launch so that the settings page shows the managed state.
        shadowOf(policy).setDeviceOwner(admin)
        installApp("com.example.dialer", Intent.ACTION_DIAL)
        installApp("com.example.sms", Intent.ACTION_SENDTO, "smsto")
        launch(); openSettings()
        assertTrue(shows("Verwaltet · Admin-PIN festlegen und Kiosk ausdrücklich aktivieren."))
        dialog("Admin-PIN festlegen", null, "123456")
        val active = "Kiosk aktiv · CM, Telefon und SMS · Ausgang nur mit Admin-PIN."
        assertTrue(dialog("Kiosk aktivieren", "123456").contains(active))
        val locked = listOf(app.packageName, "com.example.dialer", "com.example.sms")
        // The app comes first, followed by the dialer and the SMS app, the two apps installed
        // above.
        assertEquals(locked, lockTaskPackages)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.getSystemService(ActivityManager::class.java).lockTaskModeState)
        val home = ComponentName(app, KioskHomeActivity::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        val homes = mutableListOf<ComponentName>()
        // The home activity must be the only persistent preferred activity the app registered.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf(), homes, app.packageName)
        assertEquals(listOf(home), homes)

        assertTrue(dialog("Admin-Wartung", "123456").contains("Admin-Wartung geöffnet."))
        // Maintenance opens Android settings and empties the allowed lock task packages.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(lockTaskPackages.isEmpty())
        // Pause and resume make the page read the kiosk state again.
        controller.pause().resume(); settle()
        assertTrue(shows("Admin-Wartung freigegeben · mit „Jetzt sperren“ beenden."))
        click("Jetzt sperren")
        assertTrue(shows(active) && !shows("Jetzt sperren"))
        assertEquals(locked, lockTaskPackages)

        dialog("Admin-Wartung", "123456")
        // Ten minutes of looper time pass without "Jetzt sperren", and on the next resume the
        // kiosk is locked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        controller.pause().resume(); settle()
        assertTrue(shows(active))
        assertEquals(locked, lockTaskPackages)
    }

    @Test
    fun morePageDialsAndTextsOrSaysWhenNoAppIsThere() {
        // With checkActivities on, starting an intent that no activity resolves fails, which leads
        // to the "Keine App" message.
        shadowOf(app).checkActivities(true)
        installApp("com.example.dialer", Intent.ACTION_DIAL)
        launch()
        click("⚙ Weitere Funktionen und Gerätestatus")
        click("\uD83D\uDCDE Telefon")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        click("✉\uFE0F SMS")
        assertTrue(texts().any { it.startsWith("Keine App für diese Aktion") })
        installApp("com.example.sms", Intent.ACTION_SENDTO, "smsto")
        click("✉\uFE0F SMS")
        // The SMS intent carries the bare scheme "smsto:" as its data.
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO to "smsto:", it.action to it.dataString) }
    }

    @Test
    fun provisioningAsksForFullyManagedModeAndComplianceNeedsDeviceOwner() {
        // The intent must resolve to ManagedProvisioningActivity; the activity is built with it,
        // and its result code and intent are returned.
        fun answer(intent: Intent): Pair<Int, Intent?> {
            assertEquals(ManagedProvisioningActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
            val shadow = shadowOf(Robolectric.buildActivity(ManagedProvisioningActivity::class.java, intent).setup().get())
            return shadow.resultCode to shadow.resultIntent
        }
        val modes = Dpm.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES
        val mode = Intent(Dpm.ACTION_GET_PROVISIONING_MODE).setPackage(app.packageName)
        val offered = answer(Intent(mode).putIntegerArrayListExtra(modes,
            arrayListOf(Dpm.PROVISIONING_MODE_MANAGED_PROFILE, Dpm.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)))
        assertEquals(Activity.RESULT_OK, offered.first)
        // When both modes are offered, the fully managed mode is chosen.
        assertEquals(Dpm.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, offered.second?.getIntExtra(Dpm.EXTRA_PROVISIONING_MODE, -1))
        // If only a managed profile is offered, the request is cancelled.
        assertEquals(Activity.RESULT_CANCELED, answer(Intent(mode).putIntegerArrayListExtra(modes, arrayListOf(Dpm.PROVISIONING_MODE_MANAGED_PROFILE))).first)
        val compliance = Intent(Dpm.ACTION_ADMIN_POLICY_COMPLIANCE).setPackage(app.packageName)
        // Compliance fails until the app is device owner.
        assertEquals(Activity.RESULT_CANCELED, answer(compliance).first)
        shadowOf(policy).setDeviceOwner(admin)
        assertEquals(Activity.RESULT_OK, answer(compliance).first)
        val receiver = app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        // The admin receiver must be guarded by BIND_DEVICE_ADMIN and carry the device-admin
        // metadata.
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission)
        assertTrue(receiver.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
    }
}
