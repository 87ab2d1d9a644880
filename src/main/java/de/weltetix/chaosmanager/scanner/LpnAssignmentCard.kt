/*
 * Renders a card that links a scanned LPN to an existing article, either by fetching an online
 * product suggestion or by submitting a typed article code. Both buttons launch a coroutine in the
 * composition's scope, run the GatewayEmployeeApi call on the IO dispatcher, then write the
 * outcome into the shared status text. One busy flag disables both buttons while either request
 * runs. Accepting a suggestion hands the product JSON to the caller through onSuggestion.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun LpnAssignmentCard(lpn: String, onSuggestion: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on lpn, so a different LPN resets the code, status and suggestion; busy on the next
    // line is not keyed and carries over.
    var productCode by remember(lpn) { mutableStateOf("") }
    var status by remember(lpn) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var suggestion by remember(lpn) { mutableStateOf<JSONObject?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("LPN zu vorhandenem Artikel", style = MaterialTheme.typography.titleMedium)
            Text(lpn)
            OutlinedButton(onClick = {
                busy = true
                scope.launch {
                    try {
                        val result = withContext(Dispatchers.IO) { GatewayEmployeeApi.lookupLpn(context, lpn) }
                        // A suggestion is kept only when the response has found set to true and
                        // holds a product object; otherwise any earlier suggestion is cleared.
                        suggestion = if (result.optBoolean("found")) result.optJSONObject("product") else null
                        status = if (suggestion == null) "Keine öffentliche Produktzuordnung gefunden. Manuell zuordnen oder erfassen." else "Online-Vorschlag gefunden. Quellen und Produkt prüfen."
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so a cancelled scope ends the coroutine instead
                        // of showing it as a failed lookup.
                        throw e
                    } catch (e: Exception) {
                        // Any other error shows its message, falling back to a fixed text when the
                        // message is null.
                        status = e.message ?: "Onlinesuche fehlgeschlagen."
                    } finally {
                        // Runs on success, error and cancellation alike, so the buttons are always
                        // re-enabled.
                        busy = false
                    }
                }
            }, enabled = !busy) { Text(if (busy) "Bitte warten …" else "LPN online abrufen") }
            suggestion?.let { p ->
                Text(p.optString("name"), style = MaterialTheme.typography.titleSmall)
                // Each entry of the optional sources array becomes its own line; a missing array
                // shows nothing.
                p.optJSONArray("sources")?.let { array -> for (index in 0 until array.length()) Text(array.optString(index), style = MaterialTheme.typography.bodySmall) }
                OutlinedButton(onClick = { onSuggestion(p) }) { Text("Vorschlag übernehmen") }
            }
            // Input is cut to 240 characters, so pasting 300 characters keeps only the first 240.
            OutlinedTextField(productCode, { productCode = it.take(240) }, Modifier.fillMaxWidth(), label = { Text("Artikel-SKU oder ID") }, singleLine = true)
            // Enabled only when no request runs and the code is not blank, so an input of only
            // spaces keeps it disabled.
            Button(onClick = {
                busy = true
                scope.launch {
                    try {
                        // The string returned by assignLpn is shown directly as the status.
                        status = withContext(Dispatchers.IO) { GatewayEmployeeApi.assignLpn(context, lpn, productCode) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        status = e.message ?: "Zuordnung fehlgeschlagen."
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy && productCode.isNotBlank()) {
                Text(if (busy) "Wird zugeordnet …" else "LPN zuordnen")
            }
            // Hidden while empty, which is the case before any request on the current LPN.
            if (status.isNotEmpty()) Text(status)
            Text("Danach den LPN erneut scannen. Wenn der Artikel noch nicht existiert, kannst du ihn unten anlegen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
