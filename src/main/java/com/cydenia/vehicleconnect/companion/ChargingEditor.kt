/*
 * Editor is either an integer limit or a starting battery schedule.
 */
package com.cydenia.vehicleconnect.companion

private sealed interface ChargingEditor {
    data class Limit(val value: Int) : ChargingEditor
    data class Schedule(val initial: BatterySchedule) : ChargingEditor
}
