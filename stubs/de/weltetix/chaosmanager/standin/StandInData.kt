// Stand-in for the warehouse gateway server, which can't be had here: the in-memory warehouse data
// (seeded products, categories, shelves, employees, team messages, LPN suggestions) and the handlers
// for the request lines sent after AUTH_OK. Not the real server; all data lives in memory only.
package de.weltetix.chaosmanager.standin

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

internal class Fail(message: String) : Exception(message)
internal fun fail(message: String): Nothing = throw Fail(message)

private val random = SecureRandom()
internal fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
internal fun iso(instant: Instant = Instant.now()) = instant.truncatedTo(ChronoUnit.SECONDS).toString()

/** Same rule as the app: starts with LPN, then letters, digits, blanks or dashes, at most 80 chars. */
internal fun isLpn(value: String) = value.trim().length <= 80 && Regex("(?i)^LPN[0-9A-Z -]+$").matches(value.trim())
internal fun lpnKey(value: String) = value.uppercase().replace(Regex("[^A-Z0-9]"), "")

internal class Product(
    val id: String, val cmId: String, val name: String, val ean: String, val articleNumber: String,
    val brand: String, val model: String, var stock: Int, var location: String, val categoryId: String,
    val description: String = "", val aliases: MutableSet<String> = mutableSetOf(),
) {
    fun json(): JSONObject = JSONObject().put("product_id", id).put("cm_id", cmId).put("name", name).put("ean", ean)
        .put("article_number", articleNumber).put("brand", brand).put("model", model).put("stock", stock.toString())
        .put("location", location).put("category_id", categoryId)
}

internal class Shelf(val id: String, val code: String, val name: String)

internal class Box(val id: String, val code: String) {
    var status = "PREPARED"
    var shelf: Shelf? = null
    val items = LinkedHashMap<Product, Int>()
}

internal class Session(val employee: String, val token: String, val expiresAt: Instant)

internal class StandInData {
    val employees = linkedMapOf("1001" to "Anna Lager", "1002" to "Ben Versand")
    private val categories = linkedMapOf("1" to "Werkzeug", "2" to "Elektro", "3" to "Kleinteile")
    private val shelves = listOf(
        Shelf("S1", "R1-A1", "Regal 1, Fach A1"), Shelf("S2", "R1-A2", "Regal 1, Fach A2"), Shelf("S3", "R2-B1", "Regal 2, Fach B1"),
    )
    private val products = mutableListOf(
        Product("1", "CM-000001", "Akkuschrauber 18V", "4006381333931", "BO-GSR18V", "Bosch", "GSR18V", 12, "R1-A1", "1"),
        Product("2", "CM-000002", "Verlängerungskabel 10 m", "4007123412082", "BR-VK10", "Brennenstuhl", "H05VV-F 3G1,5", 25, "R1-A2", "2"),
        Product("3", "CM-000003", "LED-Arbeitsleuchte 20W", "4056488102350", "LV-WL20", "Ledvance", "Worklight 20W", 8, "R2-B1", "2"),
        Product("4", "CM-000004", "Spanplattenschrauben 4x40 (500 Stück)", "4000784120402", "SP-4040", "Spax", "4x40 TX20", 40, "R2-B1", "3"),
    )
    private val boxes = mutableListOf<Box>()
    private val sessions = HashMap<String, Session>()
    private val messages = mutableListOf(
        message("1", "1001", "Regal R1-A2 ist wieder aufgefüllt.", "sachlich", Instant.now().minusSeconds(3600)),
        message("2", "1002", "Paketdienst kommt heute schon um 14 Uhr.", "locker", Instant.now().minusSeconds(1800)),
    )
    private val lpnSuggestions = mapOf(
        "LPNAB12345678" to suggestion("Akku-Bohrhammer 18V", "Bosch", "GBH18V-21", "4006381755122"),
        "LPNCD87654321" to suggestion("Verlängerungskabel 10 m", "Brennenstuhl", "H05VV-F 3G1,5", "4007123412082"),
    )
    private val assignedLpns = HashMap<String, Product>()
    private val labels = LinkedHashMap<String, JSONObject>()

    private fun message(id: String, sender: String, body: String, troll: String, at: Instant = Instant.now()) =
        JSONObject().put("id", id).put("sender_id", sender).put("sender_label", employees[sender] ?: sender)
            .put("body", body).put("troll_mode", troll).put("created_at", iso(at))

    private fun suggestion(name: String, brand: String, model: String, ean: String, source: String = "Stand-in Katalog") =
        JSONObject().put("name", name).put("brand", brand).put("model", model).put("ean", ean).put("sources", JSONArray().put(source))

    /** Product by cm_id, EAN, article number, product id, creation code or assigned LPN (case-insensitive). */
    private fun find(code: String): Product? {
        val c = code.trim()
        if (c.isEmpty()) return null
        return products.firstOrNull { p -> (listOf(p.cmId, p.ean, p.articleNumber, p.id) + p.aliases).any { it.isNotEmpty() && it.equals(c, true) } }
            ?: if (isLpn(c)) assignedLpns[lpnKey(c)] else null
    }

    private fun product(id: String) = products.firstOrNull { it.id == id.trim() }
    private fun inBoxes(p: Product) = boxes.sumOf { it.items[p] ?: 0 }

    private fun boxJson(b: Box): JSONObject = JSONObject().put("id", b.id).put("code", b.code).put("status", b.status)
        .put("location_id", b.shelf?.id ?: "").put("location_code", b.shelf?.code ?: "")
        .put("items", JSONArray(b.items.map { (p, q) -> JSONObject().put("product_id", p.id).put("cm_id", p.cmId).put("name", p.name).put("quantity", q) }))

    private fun session(token: String): Session {
        val s = sessions[token.trim()]
        if (s == null || s.expiresAt.isBefore(Instant.now())) fail("Sitzung unbekannt oder abgelaufen.")
        return s
    }

    private fun newSession(employee: String): JSONObject {
        val s = Session(employee, randomHex(24), Instant.now().plusSeconds(12 * 3600))
        sessions[s.token] = s
        return JSONObject().put("user_id", employee).put("label", employees[employee] ?: employee).put("token", s.token).put("expires_at", iso(s.expiresAt))
    }

    @Synchronized fun stockOf(code: String): Int? = find(code)?.stock

    /** Answers one request line (`VERB:{json}` or bare `VERB`) from a device paired for [employee]. */
    @Synchronized fun handle(line: String, employee: String): String {
        val verb = line.substringBefore(':').trim()
        val body = line.substringAfter(':', "").trim()
        val j by lazy { if (body.isEmpty()) JSONObject() else try { JSONObject(body) } catch (e: JSONException) { fail("Ungültiges JSON.") } }
        return try {
            when (verb) {
                "PRODUCT_LOOKUP" -> lookup(j.optString("code").trim())
                "PRODUCT_RECEIVE" -> {
                    val p = product(j.optString("product_id")) ?: fail("Artikel nicht gefunden.")
                    val n = j.optInt("quantity", 0)
                    if (n < 1) fail("Menge muss mindestens 1 sein.")
                    val before = p.stock
                    p.stock += n
                    "PRODUCT_RECEIVED|PRODUCT:${p.cmId}|QTY:$n|BEFORE:$before|AFTER:${p.stock}"
                }
                "PRODUCT_CREATE" -> "PRODUCT_CREATED|" + create(j).json()
                "CATEGORY_LIST" -> "CATEGORY_LIST|" + JSONObject().put("categories",
                    JSONArray(categories.map { (id, name) -> JSONObject().put("id", id).put("name", name) }))
                "INVENTORY_LIST" -> "INVENTORY_LIST|" + JSONObject().put("items", JSONArray(products.map { p ->
                    JSONObject().put("id", p.id).put("cm_id", p.cmId).put("name", p.name).put("article_number", p.articleNumber)
                        .put("ean", p.ean).put("brand", p.brand).put("model", p.model).put("location", p.location).put("stock", p.stock)
                }))
                "BOX_LIST" -> "BOX_LIST|" + JSONObject().put("boxes", JSONArray(boxes.map(::boxJson)))
                "SHELF_LIST" -> "SHELF_LIST|" + JSONObject().put("shelves",
                    JSONArray(shelves.map { JSONObject().put("id", it.id).put("code", it.code).put("name", it.name) }))
                "BOX_CREATE" -> {
                    val b = Box((boxes.size + 1).toString(), "BOX-%04d".format(boxes.size + 1))
                    boxes += b
                    "BOX_CREATED|" + boxJson(b)
                }
                "BOX_ITEM_ADD" -> {
                    val b = boxes.firstOrNull { it.id == j.optString("box_id").trim() } ?: fail("Kiste nicht gefunden.")
                    val p = product(j.optString("product_id")) ?: fail("Artikel nicht gefunden.")
                    val n = j.optInt("quantity", 0)
                    if (n < 1) fail("Menge muss mindestens 1 sein.")
                    if (b.status != "PREPARED") fail("Kiste ${b.code} ist nicht mehr in Vorbereitung.")
                    val free = p.stock - inBoxes(p)
                    if (n > free) fail("Nur noch $free Stück von ${p.cmId} frei (nicht in Kisten).")
                    b.items[p] = (b.items[p] ?: 0) + n
                    "BOX_ITEM_ADDED|" + boxJson(b)
                }
                "BOX_PLACE" -> {
                    val b = boxes.firstOrNull { it.id == j.optString("box_id").trim() } ?: fail("Kiste nicht gefunden.")
                    val s = shelves.firstOrNull { it.id == j.optString("location_id").trim() } ?: fail("Regalplatz nicht gefunden.")
                    if (b.items.isEmpty()) fail("Kiste ${b.code} ist leer.")
                    if (b.status != "PREPARED") fail("Kiste ${b.code} ist nicht mehr in Vorbereitung.")
                    b.status = "PLACED"
                    b.shelf = s
                    b.items.keys.forEach { it.location = s.code }
                    "BOX_PLACED|" + boxJson(b)
                }
                "EMPLOYEE_SESSION" -> {
                    if (employee !in employees) fail("Kein Mitarbeiter für dieses Gerät.")
                    "EMPLOYEE_SESSION|" + newSession(employee)
                }
                "CHAOSKI_ASK" -> ask(j)
                "TEAM_LIST" -> {
                    session(j.optString("token"))
                    "TEAM_LIST|" + JSONObject().put("messages", JSONArray(messages))
                }
                "TEAM_SEND" -> {
                    val s = session(j.optString("token"))
                    val text = j.optString("body").trim()
                    if (text.isEmpty() || text.length > 2000) fail("Nachricht muss 1 bis 2000 Zeichen haben.")
                    val m = message((messages.size + 1).toString(), s.employee, text, j.optString("troll_mode"))
                    messages += m
                    "TEAM_SENT|$m"
                }
                "LPN_LOOKUP" -> {
                    val key = lpnKey(j.optString("lpn"))
                    val hit = lpnSuggestions[key]
                        ?: assignedLpns[key]?.let { suggestion(it.name, it.brand, it.model, it.ean, "Stand-in Bestand ${it.cmId}") }
                    "LPN_LOOKUP|" + JSONObject().put("found", hit != null).put("product", hit ?: JSONObject.NULL)
                }
                "LPN_ASSIGN" -> {
                    val lpn = j.optString("lpn").trim()
                    if (!isLpn(lpn)) fail("Ungültiger LPN.")
                    val p = find(j.optString("product")) ?: fail("Artikel nicht gefunden.")
                    val other = assignedLpns[lpnKey(lpn)]
                    if (other != null && other !== p) fail("LPN ist bereits ${other.cmId} zugeordnet.")
                    assignedLpns[lpnKey(lpn)] = p
                    "LPN_ASSIGNED|" + JSONObject().put("lpn", lpnKey(lpn)).put("product", p.json())
                }
                "LABEL_UPLOAD" -> {
                    if (j.optString("schema") != "cm-label-text-v1") fail("Unbekanntes Schema.")
                    val entries = j.optJSONArray("entries") ?: fail("Keine Einträge.")
                    val batch = LinkedHashMap<String, JSONObject>()
                    for (i in 0 until entries.length()) {
                        val e = entries.optJSONObject(i) ?: fail("Eintrag ${i + 1} ist kein Objekt.")
                        val id = e.optString("id").trim()
                        if (id.isEmpty()) fail("Eintrag ${i + 1} hat keine id.")
                        batch[id] = e
                    }
                    labels.putAll(batch)
                    "LABEL_UPLOADED|" + JSONObject().put("accepted", batch.size)
                }
                else -> "ERROR|Unbekannte Anfrage"
            }
        } catch (e: Fail) {
            (if (verb == "PRODUCT_LOOKUP") "PRODUCT_ERROR" else verb + "_ERROR") + "|" + e.message
        }
    }

    private fun lookup(code: String): String {
        if (code.isEmpty()) fail("Kein Code angegeben.")
        if (code.startsWith("NAME:")) {
            val words = code.removePrefix("NAME:").trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) fail("Kein Suchbegriff angegeben.")
            val hits = products.filter { p ->
                val text = listOf(p.name, p.brand, p.model, p.articleNumber).joinToString(" ").lowercase()
                words.all { it in text }
            }
            return "PRODUCT_MATCHES|" + JSONObject().put("products", JSONArray(hits.map { it.json() }))
        }
        return find(code)?.let { "PRODUCT_FOUND|" + it.json() } ?: "PRODUCT_NOT_FOUND|$code"
    }

    private fun create(j: JSONObject): Product {
        fun f(name: String) = j.optString(name).trim()
        if (f("name").isEmpty()) fail("Name fehlt.")
        for (c in listOf(f("code"), f("ean"), f("article_number")).filter { it.isNotEmpty() })
            find(c)?.let { fail("$c gehört bereits zu ${it.cmId}.") }
        if (f("category_id").isNotEmpty() && f("category_id") !in categories) fail("Unbekannte Kategorie.")
        val n = products.size + 1
        val p = Product(n.toString(), "CM-%06d".format(n), f("name"), f("ean"), f("article_number"), f("brand"), f("model"), 0, "",
            f("category_id"), f("description"), listOf(f("code")).filter { it.isNotEmpty() }.toMutableSet())
        products += p
        return p
    }

    private fun ask(j: JSONObject): String {
        val s = session(j.optString("token"))
        val question = j.optString("question").trim()
        if (question.isEmpty()) fail("Keine Frage angegeben.")
        val mode = j.optString("mode").trim().ifEmpty { "standard" }
        val history = j.optJSONArray("history")?.length() ?: 0
        val codes = question.split(Regex("[^\\p{L}\\p{N}-]+")).filter { it.isNotEmpty() }
        val words = question.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }
        val facts = products.filter { p ->
            codes.any { it.equals(p.cmId, true) } || p.name.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).any { it in words }
        }.map { "${it.cmId} ${it.name}: Bestand ${it.stock}, Lagerplatz ${it.location.ifEmpty { "—" }}" } +
            boxes.filter { b -> codes.any { it.equals(b.code, true) } }
                .map { "${it.code}: ${it.status}, ${it.items.size} Positionen, Lagerplatz ${it.shelf?.code ?: "—"}" }
        sessions.remove(s.token)
        val answer = "[$mode] Antwort auf „$question“: Verlauf mit $history Zeile(n) berücksichtigt. " +
            facts.joinToString("; ").ifEmpty { "Keine passenden Artikel oder Kisten im Bestand gefunden." }
        return "CHAOSKI_ANSWER|" + JSONObject().put("answer", answer).put("session", newSession(s.employee))
    }
}
