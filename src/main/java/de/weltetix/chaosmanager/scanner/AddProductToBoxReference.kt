/*
 * Zero-argument callable bound to a receiver; invoking it runs addProductToBox on that receiver.
 */
package de.weltetix.chaosmanager.scanner

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class AddProductToBoxReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "addProductToBox",
    "addProductToBox()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        invokeAddProductToBox()
    }

    /**
     * The cast throws ClassCastException unless the receiver is a MainActivity.
     */
    fun invokeAddProductToBox() {
        (receiver as MainActivity).addProductToBox()
    }
}
