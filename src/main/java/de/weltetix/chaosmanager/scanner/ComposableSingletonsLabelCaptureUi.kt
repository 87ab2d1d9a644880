/*
 * Holds the fixed German labels for the label capture screen as composable lambdas created once,
 * so callers can pass the same instance on every recomposition instead of building a new lambda.
 * Entries with a RowScope receiver fit content slots that run inside a row, such as the camera
 * permission, stock search and text queue actions. Entries without a receiver fit plain composable
 * slots, such as the field captions.
 */
package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsLabelCaptureUi {

    /**
     * The key is the group key the runtime uses for this lambda. Setting tracked = false skips
     * recording scopes for invalidation, which is not needed because each val is assigned once and
     * never replaced.
     */
    internal val allowCameraLabel = composableLambdaInstance(
        key = 1895793265,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Kamera erlauben")
    }

    internal val nextArticleLabel = composableLambdaInstance(
        key = 1450512847,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Nächster Artikel · Angaben zurücksetzen")
    }

    internal val lpnLabel = composableLambdaInstance(
        key = -489029001,
        tracked = false,
    ) @Composable {
        Text("LPN (optional)")
    }

    internal val gtinLabel = composableLambdaInstance(
        key = -1859785746,
        tracked = false,
    ) @Composable {
        Text("EAN / UPC / GTIN")
    }

    internal val asinLabel = composableLambdaInstance(
        key = -306698385,
        tracked = false,
    ) @Composable {
        Text("ASIN (optional)")
    }

    internal val modelLabel = composableLambdaInstance(
        key = 1246388976,
        tracked = false,
    ) @Composable {
        Text("Modell / MPN (optional)")
    }

    internal val queryLabel = composableLambdaInstance(
        key = -1495490959,
        tracked = false,
    ) @Composable {
        Text("Suchtext · Hersteller + Modell")
    }

    /**
     * The lambda only renders this notice with Text and does nothing itself to keep the recognised
     * text on the device.
     */
    internal val rawTextLabel = composableLambdaInstance(
        key = 1265523145,
        tracked = false,
    ) @Composable {
        Text("Lokal erkannter Rohtext · bleibt auf diesem Handy")
    }

    internal val searchStockLabel = composableLambdaInstance(
        key = -1975876282,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Im Bestand suchen")
    }

    internal val prepareNewProductLabel = composableLambdaInstance(
        key = -422788921,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Artikelanlage mit diesen Angaben vorbereiten")
    }

    internal val addToQueueLabel = composableLambdaInstance(
        key = -985741116,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Geprüft · in Textstapel legen")
    }

    internal val openQueueLabel = composableLambdaInstance(
        key = 1130298440,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Textstapel öffnen")
    }

    internal val removeFromQueueLabel = composableLambdaInstance(
        key = -2117012700,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("Aus lokalem Stapel entfernen")
    }
}
