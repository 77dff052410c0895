/*
 * Holds one observed connectivity change and renders its type and time as Portuguese display text.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class RemoteConnectivityEvent(
    val eventId: String,
    val type: String,
    val observedAt: Instant,
) {
    fun label(): String = when (type) {
        "connectivity_lost" -> "Conexão perdida"
        "connectivity_restored" -> "Conexão restabelecida"
        else -> "Mudança de conectividade"
    }

    fun timestampLabel(): String = EVENT_TIMESTAMP_FORMAT.format(observedAt)

    private companion object {
        // Always UTC, whatever the device zone: 3 March 14:05:09 shows as "03/03 14:05:09 UTC",
        // without the year.
        val EVENT_TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter
            .ofPattern("dd/MM HH:mm:ss 'UTC'")
            .withZone(ZoneOffset.UTC)
    }
}
