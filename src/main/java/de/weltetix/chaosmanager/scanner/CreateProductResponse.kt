/*
 * Turns the gateway's product-creation reply into screen state. On success it stores the created
 * product and points lookup and scan state at it. It presets the receive quantity to one, switches
 * to the scan page and resets the draft. Otherwise it shows the gateway's message.
 */
package de.weltetix.chaosmanager.scanner

import org.json.JSONObject

// The gateway answers with "PRODUCT_CREATED|<json>" or "PRODUCT_CREATE_ERROR|<message>".
internal fun MainActivity.createProductResponse(response: String, draft: NewProductDraft) {
    if (response.startsWith("PRODUCT_CREATED|")) {
        // Throws JSONException if product_id or cm_id is missing.
        val created = productFromJson(JSONObject(response.removePrefix("PRODUCT_CREATED|")))
        productResult = created
        // For example, " ab12 " becomes "AB12".
        activeLookupCode = draft.code.trim().uppercase()
        lastBarcode = created.cmId
        unknownBarcode = ""
        scanStatus = "Neuer Artikel angelegt"
        receiveQuantity = "1"
        receiveStatus = "Artikel angelegt. Jetzt die tats\u00e4chliche Eingangsmenge pr\u00fcfen."
        currentPage = AppPage.SCAN
        productCreateStatus = ""
        newProductDraft = NewProductDraft("", "", "", "", "", "", "", "", null)
    } else {
        // A reply with neither prefix is shown as it is, and a blank remainder gets the default
        // text.
        productCreateStatus = response.removePrefix("PRODUCT_CREATE_ERROR|").ifBlank {
            "Artikel konnte nicht angelegt werden."
        }
    }
}
