/*
 * Reports a thrown product-creation call as an unreachable gateway or database.
 */
package de.weltetix.chaosmanager.scanner

internal fun MainActivity.createProductError(e: Exception) {
    productCreateStatus = "Gateway/Datenbank nicht erreichbar: ${e.message.orEmpty()}"
}
