/*
 * Draws one card with two lines: the session count in large type, then energy and cost in muted
 * type. All of the text comes from chargingCount, energyEstimate and costEstimate.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors

/**
 * The month's totals: session count, then energy and cost, each "—" when the summary lacks it.
 */
@Composable
internal fun ChargeTotals(summary: ChargingSummary) {
    val colors = LocalJConnectColors.current
    ModelCard(colors) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(chargingCount(summary.totalSessions), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Energy and cost share one line, separated by a middle dot.
            Text(
                "Energia ${energyEstimate(summary.energyKwh)} · Custo ${costEstimate(summary.costBrl)}",
                color = colors.muted,
                fontSize = 13.sp,
            )
        }
    }
}
