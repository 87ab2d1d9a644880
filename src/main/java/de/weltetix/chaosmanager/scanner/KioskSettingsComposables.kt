/*
 * Defines top-level composable lambdas that each render one fixed German string. The RowScope
 * receivers match the content slots of Material3 buttons, and the receiverless ones match
 * text-field label slots. Each val holds one lambda instance that callers can pass on every
 * composition.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static content lambdas for the kiosk settings buttons and PIN dialog fields.

internal val enableKioskButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Kiosk aktivieren") }

internal val androidSettingsOutlinedButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Android-Einstellungen · Admin-PIN") }

internal val lockNowButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Jetzt sperren") }

internal val cancelTextButtonLambda: @Composable RowScope.() -> Unit =
    { Text("Abbrechen") }

internal val currentPinLabelLambda: @Composable () -> Unit =
    { Text("Aktueller Admin-PIN") }

/**
 * The 6–12 digit range exists here only as displayed text; nothing in this file checks the length
 * of a PIN.
 */
internal val newPinLabelLambda: @Composable () -> Unit =
    { Text("Neuer PIN · 6–12 Ziffern") }

internal val repeatPinLabelLambda: @Composable () -> Unit =
    { Text("Neuen PIN wiederholen") }
