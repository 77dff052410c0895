/*
 * Holds a charging schedule. It is valid only if its timing is valid and its duration is a
 * positive step multiple no larger than the maximum.
 */
package com.cydenia.vehicleconnect.companion

data class BatterySchedule(
    val enabled: Boolean,
    val timing: ScheduleTime,
    val durationMinutes: Int,
) {
    val valid: Boolean
        get() = timing.valid && durationMinutes in CHARGE_DURATION_STEP_MINUTES..CHARGE_DURATION_MAX_MINUTES && durationMinutes % CHARGE_DURATION_STEP_MINUTES == 0
}
