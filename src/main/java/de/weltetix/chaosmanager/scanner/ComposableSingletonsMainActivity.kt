/*
 * Holds fixed German UI labels as composable lambdas created once and reused. Those with a
 * RowScope receiver fit row-content slots such as button content.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text("Kamera erlauben")
    }

    internal val captureNewProductLabel: @Composable RowScope.() -> Unit = {
        Text("\u2795 Neuen Artikel erfassen")
    }

    /**
     * Has no RowScope receiver, so it fits slots typed as a plain composable () -> Unit.
     */
    internal val quantityLabel: @Composable () -> Unit = {
        Text("Menge")
    }

    internal val prepareNextDeliveryLabel: @Composable RowScope.() -> Unit = {
        Text("Weitere Lieferung vorbereiten")
    }
}
