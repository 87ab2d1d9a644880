package de.weltetix.chaosmanager.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class CreateProductCoroutine(
    private val draft: NewProductDraft,
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            val payload = JSONObject()
                .put("code", draft.code.trim())
                .put("identifier_type", draft.identifierType)
                .put("name", draft.name.trim())
                .put("article_number", draft.articleNumber.trim())
                .put("ean", draft.ean.trim())
                .put("description", draft.description.trim())
                .put("brand", draft.brand.trim())
                .put("model", draft.model.trim())
                .put("category_id", draft.categoryId)

            // JSONObject escapes newlines inside values, so user text cannot split the line.
            // A connection closed without a reply gives an empty response; a thrown exception
            // reaches the catch below.
            val response = GatewayEmployeeApi.exchange(activity, "PRODUCT_CREATE:$payload") ?: ""

            withContext(Dispatchers.Main) {
                activity.createProductResponse(response, draft)
            }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                activity.createProductError(error)
            }
        } finally {
            // Runs after both the success path and the error path, so createProductDone follows
            // either callback.
            withContext(Dispatchers.Main) {
                activity.createProductDone()
            }
        }
    }
}
