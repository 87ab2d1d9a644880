/*
 * Uploads the selected label entries through GatewayEmployeeApi and returns its Int result.
 */
package de.weltetix.chaosmanager.scanner

import android.content.Context

suspend fun uploadLabelQueue(context: Context, selected: List<LabelEvidence>): Int = GatewayEmployeeApi.uploadLabelText(context, selected)
