/*
 * Maps each companion entry to its key, optional control action and push flag, and builds the
 * control intent that an entry sends.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

enum class CompanionEntry(val key: String, val action: String?, val push: Boolean) {
    LOCATION("location", null, false),
    LOCK("lock", "lock", false),
    UNLOCK("unlock", "unlock", false),
    CLIMATE("climate", "climate_on", false),
    PUSH_ALERTS("push_alerts", null, true),
    PUSH_CHARGING("push_charging", null, true),
    PUSH_CLIMATE_SCHEDULE("push_climate_schedule", null, true),
    PUSH_CONNECTION("push_connection", null, true),
    PUSH_TEST("push_test", null, true);

    /** Climate is a toggle: the control sent depends on the live state. */
    fun controlIntent(connection: CarlinkoConnectionState?, now: Instant): CloudControlIntent? {
        // Entries without an action, such as LOCATION and every push entry, give null.
        val intentAction = action ?: return null
        // Only CLIMATE checks the live state, and a null connection, absent field or non-boolean
        // datum reads as off.
        val climateOn = this == CLIMATE &&
            (connection?.visibleValues(now)?.find { it.field == "vehicle.climate.on" }
                ?.datum as? CloudDatum.BooleanValue)?.value == true
        return CloudControlIntent(if (climateOn) "climate_off" else intentAction)
    }
}
