/*
 * Target charge level with an optional battery schedule, either possibly absent.
 */
package com.cydenia.vehicleconnect.companion

data class ChargingSettings(val targetSoc: Int?, val batterySchedule: BatterySchedule?)
