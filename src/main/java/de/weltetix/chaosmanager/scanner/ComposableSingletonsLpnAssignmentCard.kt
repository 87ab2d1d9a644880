/*
 * Holds two fixed German labels for the LPN assignment card as composable lambdas built once and
 * reused on each recomposition. The first takes a RowScope receiver for row content, and the
 * second is a plain caption naming the accepted product codes.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsLpnAssignmentCard {

    internal val applySuggestionLabel = composableLambdaInstance(
        key = -753009592,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Vorschlag in Formular übernehmen")
    }

    /**
     * No RowScope receiver, unlike applySuggestionLabel.
     */
    internal val productCodeLabel = composableLambdaInstance(
        key = -332804,
        tracked = false,
    ) @Composable {
        Text("CM-ID, EAN oder Artikelnummer")
    }
}
