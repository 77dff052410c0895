/*
 * One charging session, with nullable fields for data it may lack.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.YearMonth

data class ChargingSession(
    val startedAt: Instant,
    val endedAt: Instant?,
    val durationSeconds: Long?,
    val initialSoc: Double?,
    val finalSoc: Double?,
    val energyKwh: Double?,
    val costBrl: Double?,
    val interrupted: Boolean?,
    val estimated: Boolean,
) {
    /**
     * Counts toward the month its end falls in, in São Paulo time. An unfinished session counts
     * only toward the current month.
     */
    fun belongsTo(month: YearMonth, currentMonth: YearMonth): Boolean =
        endedAt?.let { YearMonth.from(it.atZone(scheduleZone)) == month } ?: (month == currentMonth)
}
