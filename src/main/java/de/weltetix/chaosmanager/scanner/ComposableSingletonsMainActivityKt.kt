package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Keeps each fixed label as one shared lambda in this object, so every use refers to the same
 * instance rather than a new one.
 */
internal object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$_651247238`: @Composable RowScope.() -> Unit = {
        Text("Kamera erlauben")
    }

    internal val `lambda$900744636`: @Composable RowScope.() -> Unit = {
        Text("\u2795 Neuen Artikel erfassen")
    }

    internal val `lambda$_1899299764`: @Composable () -> Unit = {
        Text("Menge")
    }

    internal val `lambda$_1145821123`: @Composable RowScope.() -> Unit = {
        Text("Weitere Lieferung vorbereiten")
    }
}
