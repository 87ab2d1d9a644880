/*
 * Answers Android's managed-provisioning requests and closes at once. On Android 12 and later it
 * chooses fully managed mode when the platform lists it as allowed. For the policy-compliance step
 * it reports success only if this app is already device owner. Every branch sets a result before
 * finish.
 */
package de.weltetix.chaosmanager.scanner

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

class ManagedProvisioningActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            intent.action == DevicePolicyManager.ACTION_GET_PROVISIONING_MODE) {
            val supported = intent.getIntegerArrayListExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
            )
            // A missing extra counts the same as a list without fully managed mode, so setup gets
            // RESULT_CANCELED.
            val found = supported != null && supported.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
            if (found) {
                setResult(
                    RESULT_OK,
                    Intent().putExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                        DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                    ),
                )
            } else {
                setResult(RESULT_CANCELED)
            }
        } else if (intent.action == DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE) {
            val dpm = getSystemService(DevicePolicyManager::class.java)
            if (dpm.isDeviceOwnerApp(packageName)) setResult(RESULT_OK) else setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_CANCELED)
        }

        // Finishing in onCreate shows no screen and returns the chosen result to the provisioning
        // caller.
        finish()
    }
}
