/*
 * Shows charging totals when the summary succeeded, and otherwise a load state with the error and
 * a retry.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.runtime.Composable

@Composable
internal fun ChargingHistorySummary(summary: Result<ChargingSummary>?, refreshSummary: () -> Unit) {
    // A null summary passes a null error to ScheduleLoadState.
    summary?.getOrNull()?.let { totals -> ChargeTotals(summary = totals) } ?: ScheduleLoadState(error = summary?.exceptionOrNull(), loading = "Consultando resumo…", retry = refreshSummary)
}
