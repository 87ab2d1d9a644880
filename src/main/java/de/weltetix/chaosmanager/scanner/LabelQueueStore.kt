/*
 * Stores the queue of captured label rows as one JSON array in the app's files directory,
 * rewriting the whole file through AtomicFile on each change. add validates a row and appends it.
 * transferred copies rows into a separate archive file and only then removes them from the queue.
 * Public members that read or change the files are synchronized on the object, so their
 * read-modify-write steps do not interleave within the process.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object LabelQueueStore {
    private fun file(context: Context) = AtomicFile(File(context.filesDir, "label_queue.json"))

    @Synchronized
    fun list(context: Context): List<LabelEvidence> {
        val file = file(context)
        // A queue file that does not exist yet means an empty queue.
        if (!file.baseFile.exists()) return emptyList()
        val array = JSONArray(file.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A missing id or captured_at throws, while missing text fields become empty
                // strings.
                add(LabelEvidence(item.getString("id"), item.optString("lpn"), item.optString("gtin"), item.optString("asin"), item.optString("model_hint"), item.optString("query"), item.optString("raw_text"), item.getLong("captured_at")))
            }
        }
    }

    /**
     * The queue and the archive always store raw_text; the default leaves it out.
     */
    fun json(row: LabelEvidence, includeRaw: Boolean = false) = JSONObject()
        .put("id", row.id).put("lpn", row.lpn).put("gtin", row.gtin).put("asin", row.asin)
        .put("model_hint", row.modelHint).put("query", row.query).put("captured_at", row.capturedAt)
        .apply { if (includeRaw) put("raw_text", row.rawText) }

    @Synchronized
    fun add(context: Context, row: LabelEvidence) {
        // Each failed require throws IllegalArgumentException with its message, and nothing is
        // written.
        require(row.lpn.isBlank() || isLpnCode(row.lpn)) { "LPN prüfen." }
        require(row.gtin.isBlank() || LabelParser.validGtin(row.gtin)) { "EAN/GTIN-Prüfziffer stimmt nicht." }
        require(row.lpn.isNotBlank() || row.gtin.isNotBlank() || row.asin.isNotBlank() || row.query.isNotBlank()) { "Bitte eine Kennung oder Suchangabe ergänzen." }
        val existing = list(context)
        require(existing.size < 500) { "Textstapel ist voll. Bitte zuerst übertragen oder bearbeiten." }
        // The duplicate check ignores case. Rows without an LPN may repeat.
        require(row.lpn.isBlank() || existing.none { it.lpn.equals(row.lpn, true) }) { "Dieser LPN liegt bereits im Textstapel." }
        write(context, existing + row)
    }

    /**
     * The monitor is re-entrant, so remove can run inside transferred.
     */
    @Synchronized
    fun remove(context: Context, ids: Set<String>) = write(context, list(context).filterNot { it.id in ids })

    @Synchronized
    fun transferred(context: Context, rows: List<LabelEvidence>) {
        val archive = AtomicFile(File(context.filesDir, "label_transferred_archive.json"))
        val old = if (archive.baseFile.exists()) JSONArray(archive.openRead().use { it.readBytes().toString(Charsets.UTF_8) }) else JSONArray()
        // Ids already in the archive are skipped, so repeating a transfer adds no duplicates.
        val seen = (0 until old.length()).map { old.getJSONObject(it).getString("id") }.toSet()
        rows.filterNot { it.id in seen }.forEach { old.put(json(it, includeRaw = true)) }
        // On a write error, failWrite discards the partial file and the error is rethrown, before
        // the queue is touched.
        val stream = archive.startWrite(); try { stream.write(old.toString().toByteArray(Charsets.UTF_8)); archive.finishWrite(stream) } catch (error: Exception) { archive.failWrite(stream); throw error }
        // Rows leave the queue only after the archive has been written.
        remove(context, rows.map { it.id }.toSet())
    }

    private fun write(context: Context, rows: List<LabelEvidence>) {
        val file = file(context); val stream = file.startWrite()
        try {
            val array = JSONArray(); rows.forEach { array.put(json(it, includeRaw = true)) }
            stream.write(array.toString().toByteArray(Charsets.UTF_8)); file.finishWrite(stream)
        } catch (error: Exception) { file.failWrite(stream); throw error }
    }
}
