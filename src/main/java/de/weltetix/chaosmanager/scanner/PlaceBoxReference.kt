/*
 * Zero-argument callable bound to a receiver; invoking it runs placeBox on that receiver.
 */
package de.weltetix.chaosmanager.scanner

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PlaceBoxReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "placeBox",
    "placeBox()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        invokePlaceBox()
    }

    /**
     * The cast throws ClassCastException unless the receiver is a MainActivity.
     */
    fun invokePlaceBox() {
        (receiver as MainActivity).placeBox()
    }
}
