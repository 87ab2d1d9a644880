package de.weltetix.chaosmanager.scanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Shows the pages and holds the state that the MainActivity.* functions read and write. */
class MainActivity : ComponentActivity() {
    var currentPage by mutableStateOf(AppPage.HOME)
    var gatewayStatus by mutableStateOf("")
    var pairingStatus by mutableStateOf("")
    var lastTcpScanId = 0L

    var scanStatus by mutableStateOf("")
    var lastBarcode by mutableStateOf("")
    var unknownBarcode by mutableStateOf("")
    var lpnCode by mutableStateOf("")
    var scanSource by mutableStateOf("")
    var activeLookupCode by mutableStateOf("")
    var productResult by mutableStateOf<ProductResult?>(null)
    var searchResults by mutableStateOf<List<ProductResult>>(emptyList())

    var receiveQuantity by mutableStateOf("1")
    var receiveStatus by mutableStateOf("")
    var receiveInProgress by mutableStateOf(false)
    var receiptLockedIds by mutableStateOf<Set<String>>(emptySet())

    var newProductDraft by mutableStateOf(NewProductDraft("", "", "", "", "", "", "", "", null))
    var productCreateStatus by mutableStateOf("")
    var productCreateInProgress by mutableStateOf(false)
    var categories by mutableStateOf<List<ProductCategory>>(emptyList())

    var inventoryItems by mutableStateOf<List<InventoryItem>>(emptyList())
    var inventoryLoading by mutableStateOf(false)
    var inventoryError by mutableStateOf("")

    var warehouseBoxes by mutableStateOf<List<WarehouseBox>>(emptyList())
    var warehouseShelves by mutableStateOf<List<WarehouseShelf>>(emptyList())
    var warehouseStatus by mutableStateOf("")
    var warehouseLoading by mutableStateOf(false)
    var selectedBoxId by mutableStateOf("")
    var selectedPutawayBoxId by mutableStateOf("")
    var selectedShelfId by mutableStateOf("")
    var boxQuantity by mutableStateOf("1")

    var cameraPermission by mutableStateOf(false)
    var kioskStatus by mutableStateOf("")
    lateinit var kioskController: KioskController
    val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val cameraRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { cameraPermission = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("scanner_state", Context.MODE_PRIVATE)
        lastTcpScanId = preferences.getLong("last_handled_scan_id", 0L)
        receiptLockedIds = preferences.getStringSet("receipt_locked_product_ids", emptySet()).orEmpty().toSet()
        pairingStatus = GatewaySettings.deviceCode(this)
            ?.let { "✓ Gekoppelt: $it · Mitarbeiter ${GatewaySettings.employeeNumber(this)}" } ?: "Nicht gekoppelt"
        cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        kioskController = KioskController(this)
        ContextCompat.startForegroundService(this, Intent(this, ScannerTcpService::class.java))
        lifecycleScope.launch { PendingScanPoller(this@MainActivity).run(this) }
        refreshCategories()
        setContent { AppScreen(this) }
    }

    override fun onResume() {
        super.onResume()
        kioskStatus = kioskController.enforce()
    }

    override fun onDestroy() {
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    fun requestCamera() = cameraRequest.launch(Manifest.permission.CAMERA)

    fun restartConnection() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, ScannerTcpService::class.java).setAction(ScannerTcpService.ACTION_RECONNECT),
        )
    }

    /** A pairing QR pairs the device; any other code is looked up as a product. */
    fun handleScan(code: String, fromTcp: Boolean) {
        val value = code.trim()
        if (value.startsWith("CHAOSMANAGER://", ignoreCase = true)) {
            pairingStatus = "Kopplung läuft …"
            lifecycleScope.launch(Dispatchers.IO) { HandleScanCoroutine(value, this@MainActivity).run() }
            return
        }
        currentPage = AppPage.SCAN
        lpnCode = if (isLpnCode(value)) value.uppercase() else ""
        lookupProduct(value)
        scanSource = if (fromTcp) "Gateway-Scanner" else "Kamera"
    }

    fun lookupProduct(code: String) {
        val value = code.trim()
        activeLookupCode = value.uppercase()
        scanSource = ""
        receiveStatus = ""
        showProductSearching()
        lifecycleScope.launch {
            val response = runCatching { warehouseRequest("PRODUCT_LOOKUP:" + JSONObject().put("code", value)) }
            // A newer look-up has started meanwhile: its answer wins.
            if (activeLookupCode != value.uppercase()) return@launch
            response.onSuccess { applyProductLookupResponse(it, value) }.onFailure { showLookupGatewayError() }
        }
    }

    fun receiveProduct() {
        val product = productResult ?: return
        val quantity = receiveQuantity.trim().toIntOrNull() ?: 0
        receiveInProgress = true
        receiveStatus = "Wareneingang wird gebucht …"
        lifecycleScope.launch {
            try {
                val request = JSONObject().put("product_id", product.productId).put("quantity", quantity)
                val response = warehouseRequest("PRODUCT_RECEIVE:$request")
                applyProductReceiveResponse(response, product, quantity)
            } catch (e: Exception) {
                showReceiveGatewayError()
            } finally {
                finishReceiveRequest()
            }
        }
    }

    /** Lifts the receipt lock of a product so another delivery can be booked. */
    fun unlockReceipt(productId: String) {
        receiptLockedIds = receiptLockedIds - productId
        getSharedPreferences("scanner_state", Context.MODE_PRIVATE).edit()
            .putStringSet("receipt_locked_product_ids", receiptLockedIds).apply()
        receiveStatus = "Weitere Lieferung kann gebucht werden."
    }

    fun createProduct(draft: NewProductDraft) {
        if (draft.name.isBlank()) {
            productCreateStatus = "Bitte einen Artikelnamen eingeben."
            return
        }
        productCreateInProgress = true
        productCreateStatus = "Artikel wird angelegt …"
        lifecycleScope.launch(Dispatchers.IO) { CreateProductCoroutine(draft, this@MainActivity).run() }
    }

    fun refreshCategories() {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val array = JSONObject(GatewayEmployeeApi.call(this@MainActivity, "CATEGORY_LIST", null, "CATEGORY_LIST")).getJSONArray("categories")
                (0 until array.length()).map { array.getJSONObject(it) }.map { ProductCategory(it.getString("id"), it.optString("name")) }
            }.onSuccess { withContext(Dispatchers.Main, setCategoriesAction(this@MainActivity, it)) }
        }
    }

    fun refreshInventory() {
        inventoryLoading = true
        inventoryError = ""
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val array = JSONObject(GatewayEmployeeApi.call(this@MainActivity, "INVENTORY_LIST", null, "INVENTORY_LIST")).getJSONArray("items")
                val parsed = (0 until array.length()).map { array.getJSONObject(it) }.map {
                    InventoryItem(it.optString("id"), it.optString("cm_id"), it.optString("name"), it.optString("article_number"),
                        it.optString("ean"), it.optString("brand"), it.optString("model"), it.optString("location"), it.optInt("stock"))
                }
                withContext(Dispatchers.Main, setInventoryItemsAction(this@MainActivity, parsed))
            } catch (e: Exception) {
                withContext(Dispatchers.Main, setInventoryErrorAction(this@MainActivity, e))
            } finally {
                withContext(Dispatchers.Main, clearInventoryLoadingAction(this@MainActivity))
            }
        }
    }

    suspend fun warehouseRequest(line: String): String = withContext(Dispatchers.IO) { GatewayEmployeeApi.request(this@MainActivity, line) }

    private suspend fun boxList(): List<WarehouseBox> {
        val response = warehouseRequest("BOX_LIST")
        check(response.startsWith("BOX_LIST|")) { response.substringAfter('|').ifBlank { "BOX-Liste nicht verfügbar" } }
        return parseWarehouseBoxes(response.removePrefix("BOX_LIST|"))
    }

    fun loadWarehouse(loadShelves: Boolean) {
        warehouseLoading = true
        lifecycleScope.launch {
            try {
                val boxes = boxList()
                val shelves = if (loadShelves) {
                    val array = JSONObject(withContext(Dispatchers.IO) { GatewayEmployeeApi.call(this@MainActivity, "SHELF_LIST", null, "SHELF_LIST") })
                        .getJSONArray("shelves")
                    (0 until array.length()).map { array.getJSONObject(it) }.map { WarehouseShelf(it.getString("id"), it.optString("code"), it.optString("name")) }
                } else {
                    null
                }
                applyWarehouseData(boxes, shelves, loadShelves)
            } catch (e: Exception) {
                showWarehouseLoadError(e)
            } finally {
                finishWarehouseLoading()
            }
        }
    }

    fun createBox() {
        warehouseLoading = true
        lifecycleScope.launch {
            try {
                val response = warehouseRequest("BOX_CREATE:{}")
                check(response.startsWith("BOX_CREATED|")) { response.removePrefix("BOX_CREATE_ERROR|") }
                val created = JSONObject(response.removePrefix("BOX_CREATED|"))
                createBoxSuccess(boxList(), created.optString("id"), created)
            } catch (e: Exception) {
                createBoxError(e)
            } finally {
                createBoxDone()
            }
        }
    }

    fun addProductToBox() {
        val product = productResult ?: return
        val quantity = boxQuantity.trim().toIntOrNull() ?: 0
        warehouseLoading = true
        lifecycleScope.launch {
            try {
                val request = JSONObject().put("box_id", selectedBoxId).put("product_id", product.productId).put("quantity", quantity)
                val response = warehouseRequest("BOX_ITEM_ADD:$request")
                check(response.startsWith("BOX_ITEM_ADDED|")) { response.removePrefix("BOX_ITEM_ADD_ERROR|") }
                addProductToBoxSuccess(boxList(), product, quantity)
            } catch (e: Exception) {
                addProductToBoxError(e)
            } finally {
                addProductToBoxDone()
            }
        }
    }

    fun placeBox() {
        warehouseLoading = true
        lifecycleScope.launch { placeBoxRequest(selectedPutawayBoxId, selectedShelfId) }
    }
}

/** The product of a `PRODUCT_FOUND|{json}` answer, or null when it can't be read. */
fun MainActivity.parseProductResponse(response: String): ProductResult? =
    runCatching { productFromJson(JSONObject(response.substringAfter('|'))) }.getOrNull()

/** The products of a `PRODUCT_MATCHES|{"products":[...]}` answer; unreadable entries are left out. */
fun MainActivity.parseProductMatches(response: String): List<ProductResult> {
    val array = runCatching { JSONObject(response.substringAfter('|')).getJSONArray("products") }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { index -> runCatching { productFromJson(array.getJSONObject(index)) }.getOrNull() }
}

/** Throws JSONException when product_id or cm_id is missing; other fields default to empty, stock to "0". */
internal fun productFromJson(json: JSONObject) = ProductResult(
    productId = json.getString("product_id"),
    cmId = json.getString("cm_id"),
    name = json.optString("name"),
    ean = json.optString("ean"),
    articleNumber = json.optString("article_number"),
    brand = json.optString("brand"),
    model = json.optString("model"),
    stock = json.optString("stock", "0"),
)

fun MainActivity.parseWarehouseBoxes(json: String): List<WarehouseBox> {
    val array = JSONObject(json).getJSONArray("boxes")
    return (0 until array.length()).map { array.getJSONObject(it) }.map { box ->
        val items = box.optJSONArray("items") ?: JSONArray()
        WarehouseBox(
            box.getString("id"), box.optString("code"), box.optString("status"), box.optString("location_id"), box.optString("location_code"),
            (0 until items.length()).map { items.getJSONObject(it) }.map {
                WarehouseBoxItem(it.optString("product_id"), it.optString("cm_id"), it.optString("name"), it.optInt("quantity"))
            },
        )
    }
}
