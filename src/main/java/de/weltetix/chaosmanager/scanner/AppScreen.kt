package de.weltetix.chaosmanager.scanner

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The app's frame: title and icon of the page, the gateway status, and the page itself. */
@Composable
fun AppScreen(activity: MainActivity) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val page = activity.currentPage
                Text("${page.icon} ${page.title}", style = MaterialTheme.typography.headlineSmall)
                Text(activity.gatewayStatus, style = MaterialTheme.typography.bodySmall)
                if (page != AppPage.HOME) {
                    OutlinedButton(onClick = { activity.currentPage = AppPage.HOME }) { Text("${AppPage.HOME.icon} ${AppPage.HOME.title}") }
                }
                when (page) {
                    AppPage.HOME -> HomePage(activity)
                    AppPage.SCAN -> ScanPage(activity)
                    AppPage.SEARCH -> SearchPage(activity)
                    AppPage.NEW_PRODUCT -> NewProductPage(activity)
                    AppPage.LABEL_CAPTURE -> LabelCapturePage(activity)
                    AppPage.LABEL_QUEUE -> ComposableSingletonsWarehouseUi.LabelQueueSection()
                    AppPage.INVENTORY -> InventoryPage(activity)
                    AppPage.MORE -> MorePage(activity)
                    AppPage.CHAOS_KI -> ChaosKiPage(activity)
                    AppPage.TEAM_CHAT -> TeamChatPage(activity)
                    AppPage.BOX -> BoxPage(activity)
                    AppPage.PUTAWAY -> PutawayPage(activity)
                    AppPage.SETTINGS -> SettingsPage(activity)
                }
            }
        }
    }
}

/** Opens the SCAN page to read a pairing QR with the camera. */
fun MainActivity.startPairing() {
    currentPage = AppPage.SCAN
    scanStatus = "Pairing-QR scannen"
}

@Composable
private fun HomePage(activity: MainActivity) {
    Text(activity.pairingStatus)
    listOf(AppPage.SCAN, AppPage.SEARCH, AppPage.NEW_PRODUCT, AppPage.LABEL_CAPTURE, AppPage.LABEL_QUEUE, AppPage.INVENTORY).forEach { page ->
        Button(onClick = { activity.currentPage = page }, modifier = Modifier.fillMaxWidth()) { Text("${page.icon} ${page.title}") }
    }
    with(ComposableSingletonsWarehouseUi) {
        OutlinedButton(onClick = { activity.currentPage = AppPage.MORE }, modifier = Modifier.fillMaxWidth()) { MoreFunctionsLabel() }
        OutlinedButton(onClick = activity::startPairing, modifier = Modifier.fillMaxWidth()) { PairAdminQrLabel() }
    }
}

@Composable
private fun MorePage(activity: MainActivity) {
    var notice by remember { mutableStateOf("") }
    fun open(intent: Intent) {
        runCatching { activity.startActivity(intent) }.onFailure { notice = "Keine App für diese Aktion: ${it.message}" }
    }
    with(ComposableSingletonsWarehouseUi) {
        Button(onClick = { activity.currentPage = AppPage.CHAOS_KI }, modifier = Modifier.fillMaxWidth()) { ChaosAiLabel() }
        Button(onClick = { activity.currentPage = AppPage.TEAM_CHAT }, modifier = Modifier.fillMaxWidth()) { ContactTeamLabel() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { open(Intent(Intent.ACTION_DIAL)) }) { PhoneLabel() }
            OutlinedButton(onClick = { open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))) }) { SmsLabel() }
        }
        Button(onClick = { activity.currentPage = AppPage.BOX }, modifier = Modifier.fillMaxWidth()) { ManageBoxLabel() }
        Button(onClick = { activity.currentPage = AppPage.PUTAWAY }, modifier = Modifier.fillMaxWidth()) { StoreBoxLabel() }
        OutlinedButton(onClick = { activity.currentPage = AppPage.SETTINGS }, modifier = Modifier.fillMaxWidth()) { DeviceStatusLabel() }
    }
    if (notice.isNotBlank()) Text(notice)
}

@Composable
private fun SettingsPage(activity: MainActivity) {
    Text("Kopplung: ${activity.pairingStatus}")
    with(ComposableSingletonsWarehouseUi) {
        Button(onClick = activity::restartConnection, modifier = Modifier.fillMaxWidth()) { RestartConnectionButtonLabel() }
        OutlinedButton(onClick = activity::startPairing, modifier = Modifier.fillMaxWidth()) { PairAdminQrLabel() }
    }
    KioskSettings(activity.kioskController) { activity.kioskStatus = it }
    if (activity.kioskStatus.isNotBlank()) Text(activity.kioskStatus)
}

@Composable
private fun LabelCapturePage(activity: MainActivity) {
    LabelCaptureContent(
        owner = activity,
        executor = activity.cameraExecutor,
        permission = activity.cameraPermission,
        requestPermission = activity::requestCamera,
        initialLpn = activity.lpnCode,
        onLookup = { code -> activity.currentPage = AppPage.SCAN; activity.lookupProduct(code) },
        onUse = { label ->
            activity.newProductDraft = activity.newProductDraft.copy(
                code = label.lpn.ifBlank { label.gtin.ifBlank { label.asin } },
                name = label.query.take(200),
                ean = label.gtin,
                model = label.modelHint,
                description = label.rawText.take(1000),
            )
            activity.currentPage = AppPage.NEW_PRODUCT
        },
        onQueue = { activity.currentPage = AppPage.LABEL_QUEUE },
    )
}
