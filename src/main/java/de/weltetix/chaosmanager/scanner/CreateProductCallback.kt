/*
 * Function object that passes each product draft to MainActivity.createProduct.
 */
package de.weltetix.chaosmanager.scanner

internal class CreateProductCallback(
    private val receiver: MainActivity
) : (NewProductDraft) -> Unit {
    override fun invoke(draft: NewProductDraft) {
        receiver.createProduct(draft)
    }
}
