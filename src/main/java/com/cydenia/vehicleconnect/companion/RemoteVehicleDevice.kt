/*
 * Holds one paired device for the companion screen and formats its last session time in UTC.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class RemoteVehicleDevice(
    val deviceId: String,
    val displayName: String,
    val role: String,
    val pairedAt: Instant,
    val lastSeenAt: Instant?,
    val current: Boolean,
) {
    /**
     * A device with no recorded session shows "Ainda sem sessão" instead of a time.
     */
    fun lastSeenLabel(): String =
        lastSeenAt?.let(DEVICE_TIMESTAMP_FORMAT::format) ?: "Ainda sem sessão"

    private companion object {
        val DEVICE_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM HH:mm 'UTC'").withZone(ZoneOffset.UTC)
    }
}
