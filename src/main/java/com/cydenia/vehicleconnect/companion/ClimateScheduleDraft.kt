/*
 * Holds schedule timing, an optional temperature and an active flag, plus a validity check.
 */
package com.cydenia.vehicleconnect.companion

data class ClimateScheduleDraft(
    val timing: ScheduleTime,
    val temperatureC: Double?,
    val active: Boolean,
) {
    fun isValid(confirmed: Boolean, original: ClimateScheduleDraft? = null): Boolean {
        // Accepts 16 to 30 in half steps: 21.5 doubles to 43.0, remainder zero; 21.3 fails; null
        // fails.
        val temperatureIsSupported = temperatureC?.let { value ->
            value in 16.0..30.0 && (value * 2) % 1.0 == 0.0
        } == true
        // An unchanged original temperature passes, even null or unsupported.
        val temperatureIsPreserved = original != null && original.temperatureC == temperatureC
        return confirmed && timing.valid && (temperatureIsSupported || temperatureIsPreserved)
    }
}
