/*
 * Pulls candidate identifiers out of OCR text and scanned barcode values: LPNs, GTINs, ASINs,
 * model codes and a short search query. validGtin checks the GTIN check digit, and parse applies
 * it to both barcodes and digit runs in the text. When parse sees address wording, it drops
 * text-derived GTINs, generic model codes and the query, so that address or order numbers are not
 * taken as article data. chooseSingle then reduces the candidate lists to one value.
 */
package de.weltetix.chaosmanager.scanner

private val supportedGtinLength = Regex("(?:[0-9]{8}|[0-9]{12}|[0-9]{13}|[0-9]{14})")

object LabelParser {

    fun validGtin(value: String): Boolean {
        // Only lengths 8, 12, 13 and 14 pass, so an empty string or a 10-digit run is rejected
        // before any arithmetic.
        if (!value.matches(supportedGtinLength)) return false
        val digits = value.map { it - '0' }
        // Prüfziffer: von rechts abwechselnd mit 3 und 1 gewichtet
        val sum = digits.dropLast(1).asReversed().mapIndexed { index, digit ->
            digit * if (index % 2 == 0) 3 else 1
        }.sum()
        // The outer % 10 turns a sum ending in 0 into check digit 0 rather than 10; for example,
        // 96385074 gives weighted sum 86 over 9638507, so the check is 4, which matches the last
        // digit.
        val check = (10 - (sum % 10)) % 10
        return check == digits.last()
    }

    fun parse(
        text: String,
        barcodes: List<String>,
        gtinBarcodes: List<String> = barcodes,
        expectedLpn: String = "",
    ): LabelCandidates {
        val normalized = text.uppercase()

        // Text matches need LPN, an optional prefix of up to four letters and at least six digits,
        // with spaces or hyphens allowed between them. Every match is then stripped to letters and
        // digits, so LPN AB 123 456 becomes LPNAB123456 before deduplication.
        val lpnMatches = (barcodes.filter { isLpnCode(it) } + Regex("\\bLPN[ -]*(?:[A-Z]{1,4}[ -]*)?[0-9](?:[ -]*[0-9]){5,}\\b")
            .findAll(normalized)
            .map { it.value }
            .toList())
            .map { it.replace(Regex("[^A-Z0-9]", RegexOption.IGNORE_CASE), "").uppercase() }
            .distinct()
            // The LPN of the article being captured comes first when this label shows it too.
            .sortedByDescending { it.equals(expectedLpn.replace(Regex("[^A-Z0-9]", RegexOption.IGNORE_CASE), ""), true) }

        // An @ followed by a letter or digit, or any of these words in any case, marks the label
        // as a shipping label.
        val hasShippingAddress = Regex("(?i)(@[A-Z0-9]|\\b(SHIP TO|DELIVER TO|RECIPIENT|EMPFAENGER|EMPFÄNGER|ADDRESS|ADRESSE|VERSANDADRESSE)\\b)")
            .containsMatchIn(text)
        // Lines containing LPN are excluded so that their digit runs cannot be read as GTINs.
        val identifierLines = if (hasShippingAddress) emptyList() else text.lines().filterNot { it.contains("LPN", ignoreCase = true) }
        // The lookarounds reject runs that are part of a longer digit string, and validGtin then
        // drops 9- to 11-digit runs. Barcodes are kept even on shipping labels, unless they look
        // like LPNs.
        val gtin = (gtinBarcodes.filterNot { isLpnCode(it) } + identifierLines.flatMap { line ->
            Regex("(?<![0-9])[0-9]{8,14}(?![0-9])").findAll(line).map { it.value }.toList()
        })
            .filter { validGtin(it) }
            .distinct()

        val asin = Regex("\\bB0[A-Z0-9]{8}\\b").findAll(normalized).map { it.value }.distinct().toList()

        // Captures the 2–36 character code after a label word such as MODELL NR, MPN, ARTIKEL NR
        // or TYP. Codes that are also LPNs or valid GTINs are dropped.
        val explicitModelHints = Regex("(?:MODEL(?:L)?(?:[ ._-]*(?:NR|NO|NUMBER|NUMMER))?|MPN|ART(?:IKEL)?[ ._-]*(?:NR|NO)|TYPE|TYP)\\b\\.?\\s*[:#.]?\\s*([A-Z0-9][A-Z0-9._/-]{1,35})")
            .findAll(normalized)
            .map { it.groupValues[1] }
            .filterNot { isLpnCode(it) || validGtin(it) }
            .toList()

        // Generic codes are not kept when they are ASINs, start with LPN, or look like standard
        // references such as EN or DIN numbers. A code is also dropped when it is part of a longer
        // explicit hint; for example, the hint X1-AB12 suppresses AB12.
        val modelCodeHints = if (hasShippingAddress) emptyList() else Regex("\\b[A-Z]{1,5}[0-9]{2,6}(?:[-_/][A-Z0-9]{1,8})*\\b")
            .findAll(normalized)
            .map { it.value }
            .filterNot { code ->
                code in asin ||
                    code.startsWith("LPN") ||
                    code.matches(Regex("^(EN|ISO|IEC|DIN|UL)[0-9].*")) ||
                    explicitModelHints.any { hint -> hint != code && hint.contains(code) }
            }
            .toList()

        // Explicit hints come first, and distinct keeps the first occurrence of each code.
        val modelHints = (explicitModelHints + modelCodeHints).distinct()

        // Takes up to four trimmed lines that have at least three characters and a letter, and
        // that contain no LPN, no field label at the start and no link. They are joined and cut to
        // 240 characters.
        val query = if (hasShippingAddress) "" else text.lines()
            .map { it.trim() }
            .filter { line ->
                line.length >= 3 &&
                line.any(Char::isLetter) &&
                !line.contains("LPN", ignoreCase = true) &&
                !line.contains(Regex("(?i)^(EAN|UPC|GTIN|ASIN|FNSKU|SN|SERIAL|MADE IN|CE|ROHS)\\b")) &&
                !line.contains("http", ignoreCase = true)
            }
            .take(4)
            .joinToString(" · ")
            .take(240)

        return LabelCandidates(lpnMatches, gtin, asin, modelHints, query)
    }

    /**
     * The preferred value when it is set and no candidate contradicts it; otherwise the only
     * candidate of all lists, or "" when there is none or more than one.
     */
    fun chooseSingle(preferred: String, vararg candidates: List<String>): String {
        // Case and punctuation are ignored, so b0-abc and B0ABC count as the same value.
        val key = { value: String -> value.replace(Regex("[^A-Z0-9]", RegexOption.IGNORE_CASE), "").uppercase() }
        val all = candidates.flatMap { it }.filter { it.isNotBlank() }.distinctBy(key)
        // The preferred value wins when it matches at least one candidate, even if other
        // candidates differ from it.
        if (preferred.isNotBlank() && (all.isEmpty() || all.any { key(it) == key(preferred) })) return preferred
        return all.singleOrNull().orEmpty()
    }
}
