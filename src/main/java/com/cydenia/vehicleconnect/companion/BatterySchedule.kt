package com.cydenia.vehicleconnect.companion

data class BatterySchedule(
    val enabled: Boolean,
    val timing: ScheduleTime,
    val durationMinutes: Int,
) {
    /**
     * Only whole hours from 1 to 24 pass; 90 minutes fails.
     */
    val valid: Boolean
        get() = timing.valid && durationMinutes in 60..1440 && durationMinutes % 60 == 0
}
