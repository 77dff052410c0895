/*
 * Pairs a charging readback with charging settings in one value.
 */
package com.cydenia.vehicleconnect.companion

data class ChargingWriteResult(
    val readback: ChargingReadback,
    val settings: ChargingSettings,
)
