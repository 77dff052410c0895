/*
 * Holds two optional numbers, capacity and tariff, either of which may be null.
 */
package com.cydenia.vehicleconnect.companion

data class ChargingPreferences(
    val capacityKwh: Double?,
    val tariffBrlPerKwh: Double?,
)
