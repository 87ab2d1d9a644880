package de.weltetix.chaosmanager.scanner

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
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

            // The socket is closed even when connect, write or read throws, and that exception
            // then reaches the catch below.
            val response = Socket().use { socket ->
                val endpoint = GatewaySettings.endpoint(activity)

                // The connect attempt gives up after 3000 ms.
                socket.connect(InetSocketAddress(endpoint.host, endpoint.port), 3000)

                val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                GatewayProtocol.prepareConnection(activity, socket, reader, writer)
                // The request is one CRLF-terminated line. JSONObject escapes newlines inside
                // values, so user text cannot split it.
                writer.write("PRODUCT_CREATE:$payload\r\n")

                // Without a flush the buffered request may never be sent and readLine would wait.
                // A connection closed without a reply gives an empty response.
                writer.flush()
                (reader.readLine() ?: "")
            }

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
