/*
 * Gates an Android device-owner kiosk behind an admin PIN stored only as a salted PBKDF2 hash in
 * private preferences. verify guards setPin, activate and openMaintenance, and it counts failed
 * attempts and blocks further tries across restarts. enforce reads the stored state and, once the
 * app is device owner, enabled and holding a PIN, allows only this app plus the default dialer and
 * SMS apps in lock task and pins the kiosk home activity. The maintenance window is kept only in
 * memory, so a new controller starts locked.
 */
package de.weltetix.chaosmanager.scanner

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Device-owner based lock task + separate salted PBKDF2 admin hash. */
class KioskController(private val activity: Activity) {
    private val prefs = activity.getSharedPreferences("cm_kiosk", Context.MODE_PRIVATE)
    private val policy = activity.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(activity, ChaosDeviceAdminReceiver::class.java)
    private val home = ComponentName(activity, "${activity.packageName}.KioskHomeActivity")

    val managed get(): Boolean = policy.isDeviceOwnerApp(activity.packageName)
    val hasPin get(): Boolean = prefs.contains("hash")
    val enabled get(): Boolean = prefs.getBoolean("enabled", false)
    /**
     * elapsedRealtime is monotonic, so changing the wall clock cannot stretch the window;
     * maintenanceUntil is 0 until openMaintenance sets it.
     */
    val maintenance get(): Boolean = SystemClock.elapsedRealtime() < maintenanceUntil

    private var maintenanceUntil = 0L

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Throws IllegalArgumentException while blocked or with no PIN set, and IllegalStateException
     * on a wrong PIN. A successful match clears both counters. The block time uses wall-clock
     * millis, so it survives restarts; on the seventh failure it is now + 3 * 60_000.
     */
    @Synchronized fun verify(pin: String) {
        val now = System.currentTimeMillis()
        if (now < prefs.getLong("blocked_until", 0L)) {
            throw IllegalArgumentException("Zu viele Versuche. Bitte später erneut versuchen.")
        }
        require(hasPin) { "Zuerst einen Admin-PIN festlegen." }
        val salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP)
        val expected = Base64.decode(prefs.getString("hash", ""), Base64.NO_WRAP)
        val actual = hash(pin, salt)
        // A constant-time comparison, so the time taken does not reveal how much of the hash
        // matched.
        if (!MessageDigest.isEqual(expected, actual)) {
            val attempts = prefs.getInt("attempts", 0) + 1
            // From the fifth failed attempt on, block for one more minute each time, at most 30.
            val block = if (attempts >= 5) now +
                (attempts - 4).coerceAtMost(30) * 60_000L else 0L
            prefs.edit().putInt("attempts", attempts).putLong("blocked_until", block).commit()
            error("PIN nicht korrekt.")
        }
        prefs.edit().remove("attempts").remove("blocked_until").commit()
    }

    /**
     * With no stored PIN, oldPin is ignored. Otherwise a wrong old PIN throws before anything is
     * written and counts as a failed attempt.
     */
    @Synchronized fun setPin(oldPin: String, newPin: String) {
        if (hasPin) verify(oldPin)
        require(newPin.matches(Regex("[0-9]{6,12}"))) { "Bitte 6 bis 12 Ziffern verwenden." }
        // A fresh 32-byte salt is drawn on every change, so the same PIN gives a different stored
        // hash each time.
        val salt = ByteArray(32).also(SecureRandom()::nextBytes)
        val checksum = hash(newPin, salt)
        check(prefs.edit()
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", Base64.encodeToString(checksum, Base64.NO_WRAP))
            .commit()) { "PIN konnte nicht gespeichert werden." }
    }

    /**
     * The 120,000 PBKDF2 iterations run on Dispatchers.Default to keep them off the main thread.
     * The PIN is checked before the device-owner check, and the result is the status text from
     * enforce.
     */
    suspend fun activate(pin: String): String = withContext(Dispatchers.Default) { verify(pin) }.let {
        require(managed) { "Dieses Gerät ist noch nicht als verwaltetes Lagergerät eingerichtet." }
        prefs.edit().putBoolean("enabled", true).commit()
        maintenanceUntil = 0L
        enforce()
    }

    suspend fun openMaintenance(pin: String) {
        withContext(Dispatchers.Default) { verify(pin) }
        require(managed && enabled) { "Kioskmodus ist nicht aktiv." }
        // An empty allowlist drops this app from lock task, which lets the system settings opened
        // below be reached for ten minutes.
        policy.setLockTaskPackages(admin, emptyArray())
        maintenanceUntil = SystemClock.elapsedRealtime() + 10 * 60_000L
        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    fun relock(): String { maintenanceUntil = 0L; return enforce() }

    fun enforce(): String {
        // The checks run from the broadest precondition to the narrowest. Each early return leaves
        // the policy unchanged and explains why.
        if (!managed) return "Nicht verwaltet · keine Android-Menüsperre aktiv."
        if (!enabled || !hasPin) return "Verwaltet · Admin-PIN festlegen und Kiosk ausdrücklich aktivieren."
        if (maintenance) return "Admin-Wartung freigegeben · mit „Jetzt sperren“ beenden."
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        if (keyguard.isKeyguardLocked) return "Gerät entsperren, um den Kiosk fortzusetzen."
        val allowed = linkedSetOf(activity.packageName)
        listOf(Intent(Intent.ACTION_DIAL), Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))).forEach { intent ->
            activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
                ?.takeIf { it != "android" }
                ?.let(allowed::add)
        }
        policy.setLockTaskPackages(admin, allowed.toTypedArray())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var features = DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                features = features or DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK
            }
            policy.setLockTaskFeatures(admin, features)
        }
        activity.packageManager.setComponentEnabledSetting(
            home,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        // Making the kiosk activity the persistent HOME handler sends the home button and boot
        // back into it.
        policy.addPersistentPreferredActivity(admin,
            IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }, home)
        val state = activity.getSystemService(ActivityManager::class.java).lockTaskModeState
        // The state check avoids restarting lock task when it is already locked.
        // isLockTaskPermitted confirms that the allowlist set above took effect.
        if (state != ActivityManager.LOCK_TASK_MODE_LOCKED && policy.isLockTaskPermitted(activity.packageName)) {
            activity.startLockTask()
        }
        return "Kiosk aktiv · CM, Telefon und SMS · Ausgang nur mit Admin-PIN."
    }
}
