/*
 * Holds the German labels and the placeholder text for the ChaosKI question and team chat parts of
 * the UI as composable lambdas that are created once and reused. Lambdas with a RowScope receiver
 * fit row-content slots such as button content. The ones without a receiver fit plain () -> Unit
 * slots.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMobileModules {
    internal val chaosKiPairEmployeeLabel: @Composable RowScope.() -> Unit = {
        Text("Ger\u00e4t mit Mitarbeiter-QR koppeln")
    }

    /**
     * Has no receiver, unlike the button-style labels, so it can be passed where a () -> Unit
     * composable is expected.
     */
    internal val questionLabel: @Composable () -> Unit = {
        Text("Frage an ChaosKI")
    }

    internal val questionPlaceholder: @Composable () -> Unit = {
        Text("Zum Beispiel: Wie buche ich einen Wareneingang?")
    }

    internal val clearHistoryLabel: @Composable RowScope.() -> Unit = {
        Text("Verlauf leeren")
    }

    internal val openTeamChatLabel: @Composable RowScope.() -> Unit = {
        Text("Teamchat \u00f6ffnen")
    }

    /**
     * Shows the same text as chaosKiPairEmployeeLabel, but the two are distinct values, so editing one
     * leaves the other unchanged.
     */
    internal val teamChatPairEmployeeLabel: @Composable RowScope.() -> Unit = {
        Text("Ger\u00e4t mit Mitarbeiter-QR koppeln")
    }

    internal val teamMessageLabel: @Composable () -> Unit = {
        Text("Nachricht ans Team")
    }

    internal val suggestionLabel: @Composable RowScope.() -> Unit = {
        Text("ChaosKI-Vorschlag")
    }
}
