/*
 * Declares a device-admin receiver that keeps every DeviceAdminReceiver callback unchanged.
 */
package de.weltetix.chaosmanager.scanner

import android.app.admin.DeviceAdminReceiver

class ChaosDeviceAdminReceiver : DeviceAdminReceiver()
