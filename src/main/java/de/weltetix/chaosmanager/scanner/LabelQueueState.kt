package de.weltetix.chaosmanager.scanner

import androidx.compose.runtime.MutableState

/** Shows the reloaded label queue. */
fun setLabelRows(rows: MutableState<List<LabelEvidence>>, value: List<LabelEvidence>) {
    rows.value = value
}

/** Shows a status line under the label queue. */
fun setLabelStatus(status: MutableState<String>, value: String) {
    status.value = value
}

/** Enables or disables the label queue's buttons. */
fun setLabelBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}
