/*
 * Zero-argument callable bound to a receiver; invoking it runs createBox on that receiver.
 */
package de.weltetix.chaosmanager.scanner

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class CreateBoxReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "createBox",
    "createBox()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        invokeCreateBox()
    }

    /**
     * The cast throws ClassCastException unless the receiver is a MainActivity.
     */
    fun invokeCreateBox() {
        (receiver as MainActivity).createBox()
    }
}
