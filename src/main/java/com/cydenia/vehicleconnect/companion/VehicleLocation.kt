package com.cydenia.vehicleconnect.companion

import java.time.Instant
import org.json.JSONObject

/**
 * Location consent of the vehicle and its last position, if any.
 */
data class VehicleLocation(
    val enabled: Boolean,
    val position: VehiclePosition? = null,
)

/**
 * Reads `enabled` and an optional `position` object (latitude, longitude, observedAt, and the
 * optional reportedAt and ageSeconds).
 */
fun JSONObject.toVehicleLocation(): VehicleLocation = VehicleLocation(
    enabled = getBoolean("enabled"),
    position = optJSONObject("position")?.let { position ->
        VehiclePosition(
            latitude = position.getDouble("latitude"),
            longitude = position.getDouble("longitude"),
            reportedAt = position.optString("reportedAt").takeIf(String::isNotBlank)?.let(Instant::parse),
            observedAt = Instant.parse(position.getString("observedAt")),
            ageSeconds = if (position.isNull("ageSeconds")) null else position.getLong("ageSeconds"),
        )
    },
)
