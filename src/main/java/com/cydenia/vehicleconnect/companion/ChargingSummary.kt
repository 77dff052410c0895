/*
 * Holds a session count with optional energy and cost totals.
 */
package com.cydenia.vehicleconnect.companion

data class ChargingSummary(
    val totalSessions: Int,
    val energyKwh: Double?,
    val costBrl: Double?,
)
