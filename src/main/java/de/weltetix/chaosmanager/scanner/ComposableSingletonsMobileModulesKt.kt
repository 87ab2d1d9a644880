package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is one shared lambda held by this object, reused wherever it is referenced.
 */
internal object `ComposableSingletons$MobileModulesKt` {
    internal val `lambda$928003132`: @Composable RowScope.() -> Unit = {
        Text("Ger\u00e4t mit Mitarbeiter-QR koppeln")
    }

    internal val `lambda$_1331214444`: @Composable () -> Unit = {
        Text("Frage an ChaosKI")
    }

    internal val `lambda$_1095044621`: @Composable () -> Unit = {
        Text("Zum Beispiel: Wie buche ich einen Wareneingang?")
    }

    internal val `lambda$670207003`: @Composable RowScope.() -> Unit = {
        Text("Verlauf leeren")
    }

    internal val `lambda$_1650868334`: @Composable RowScope.() -> Unit = {
        Text("Teamchat \u00f6ffnen")
    }

    /**
     * Shows the same text as `lambda$928003132`, but the two are distinct values, so editing one
     * leaves the other unchanged.
     */
    internal val `lambda$_1464855310`: @Composable RowScope.() -> Unit = {
        Text("Ger\u00e4t mit Mitarbeiter-QR koppeln")
    }

    internal val `lambda$_900643254`: @Composable () -> Unit = {
        Text("Nachricht ans Team")
    }

    internal val `lambda$2121934600`: @Composable RowScope.() -> Unit = {
        Text("ChaosKI-Vorschlag")
    }
}
