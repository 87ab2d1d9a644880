/*
 * Shows an admin card for the device lock and one AlertDialog whose mode is held as a string:
 * "pin", "activate" or "maintenance", with an empty string meaning the dialog is closed. The
 * card's buttons call openDialog to clear the inputs and pick a mode. The confirm button then runs
 * the matching controller call in a coroutine and reports the result through onStatus. On success
 * the fields are cleared and the refresh counter is bumped so the card re-reads the controller's
 * flags. On failure the dialog stays open and shows the error. While a call is running, busy
 * blocks both dismissal and a second confirm.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun KioskSettings(controller: KioskController, onStatus: (String) -> Unit) {
    // Decides the dialog's title, its fields and what confirm does; setting it back to "" closes
    // the dialog.
    val dialog = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val repeated = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Incremented after a relock and after each successful confirm so the card redraws with the
    // controller's new state.
    val refresh = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Read so that bumping the counter recomposes with the controller's current state
    @Suppress("UNUSED_EXPRESSION") refresh.intValue
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Admin · Gerätesperre", style = MaterialTheme.typography.titleMedium)
            Text(if (controller.managed) "Verwaltetes Gerät" else "Noch nicht verwaltet. Für eine echte Android-Menüsperre muss das Gerät zuerst provisioniert werden.")
            OutlinedButton({ openDialog(pin, newPin, repeated, error, dialog, "pin") }) { Text(if (controller.hasPin) "Admin-PIN ändern" else "Admin-PIN festlegen") }
            if (controller.managed) {
                Button({ openDialog(pin, newPin, repeated, error, dialog, "activate") }) { Text("Kiosk aktivieren") }
                if (controller.enabled) {
                    OutlinedButton({ openDialog(pin, newPin, repeated, error, dialog, "maintenance") }) { Text("Admin-Wartung") }
                    // relock runs directly on the UI thread, with no dialog and no PIN. A success
                    // result goes straight to onStatus, and a failure gets a prefix. The counter
                    // is bumped in both cases.
                    if (controller.maintenance) Button({ runCatching { controller.relock() }.onSuccess(onStatus).onFailure { onStatus("Sperren fehlgeschlagen: ${it.message}") }; refresh.intValue += 1 }) { Text("Jetzt sperren") }
                }
            }
        }
    }
    // The title's else branch covers the "maintenance" mode.
    if (dialog.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { if (!busy.value) dialog.value = "" },
        title = { Text(when (dialog.value) {
            "pin" -> "Admin-PIN"
            "activate" -> "Kiosk aktivieren"
            else -> "Admin-Wartung"
        }) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current-PIN field always appears for activate and maintenance. In pin mode it
            // appears only once a PIN exists, so the first PIN can be set without one. Input keeps
            // only digits, up to 12: pasting "12a34" leaves "1234".
            if (dialog.value != "pin" || controller.hasPin) OutlinedTextField(
                pin.value,
                { pin.value = it.filter(Char::isDigit).take(12) },
                label = { Text("PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            // In pin mode the new PIN is entered twice, and the two entries are compared before
            // saving.
            if (dialog.value == "pin") {
                OutlinedTextField(newPin.value, { newPin.value = it.filter(Char::isDigit).take(12) }, label = { Text("Neuer PIN") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                OutlinedTextField(repeated.value, { repeated.value = it.filter(Char::isDigit).take(12) }, label = { Text("Neuen PIN wiederholen") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
            }
            if (dialog.value == "maintenance") Text("Öffnet Android-Einstellungen. Nach zehn Minuten bzw. einem App-Neustart wird beim nächsten Öffnen von CM wieder gesperrt. Du kannst die Wartung vorher mit „Jetzt sperren“ beenden.")
            if (dialog.value == "activate") Text("Android-Menü und App-Wechsel werden gesperrt. Merke dir deinen PIN, bevor du fortfährst.")
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        } },
        confirmButton = { TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                try {
                    // Only the pin branch runs on Dispatchers.Default. Activate and
                    // openMaintenance run in the second when block, on the scope's own context.
                    withContext(Dispatchers.Default) {
                        when (dialog.value) {
                            "pin" -> {
                                // Checked first so setPin is never called when the two entries
                                // differ. The exception is caught below, and its message is shown
                                // in the dialog.
                                if (newPin.value != repeated.value) throw IllegalArgumentException("Die neuen PINs stimmen nicht überein.")
                                controller.setPin(pin.value, newPin.value)
                            }
                        }
                    }
                    // dialog.value is read again here, and it is still the same mode because
                    // dismissal and cancel are disabled while busy is true.
                    when (dialog.value) {
                        "pin" -> onStatus("Admin-PIN gespeichert.")
                        "activate" -> onStatus(controller.activate(pin.value))
                        else -> { controller.openMaintenance(pin.value); onStatus("Admin-Wartung geöffnet.") }
                    }
                    // Runs only on success. After an exception the dialog stays open with the
                    // typed digits and the error text, and the finally block re-enables the
                    // buttons.
                    dialog.value = ""; pin.value = ""; newPin.value = ""; repeated.value = ""; refresh.intValue += 1
                } catch (e: Exception) { error.value = e.message ?: "Aktion fehlgeschlagen." }
                finally { busy.value = false }
            }
        }) { Text(if (busy.value) "Prüfen …" else "Bestätigen") } },
        dismissButton = { TextButton(enabled = !busy.value, onClick = { dialog.value = ""; pin.value = ""; newPin.value = ""; repeated.value = "" }) { Text("Abbrechen") } }
    )
}

/**
 * Also clears error, which the cancel button leaves set, so that a message from an earlier attempt
 * does not show up in the next dialog.
 */
private fun openDialog(pin: MutableState<String>, newPin: MutableState<String>, repeated: MutableState<String>, error: MutableState<String>, dialog: MutableState<String>, value: String) {
    pin.value = ""; newPin.value = ""; repeated.value = ""; error.value = ""; dialog.value = value
}
