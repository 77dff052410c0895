/*
 * Holds one sampled field value and formats it for display. Label and value text come from
 * RemoteStateField; the timestamp is formatted here.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class RemoteHistoryItem(
    val sampleId: String,
    val field: String,
    val value: String,
    val unit: String?,
    val sampledAt: Instant,
    val freshness: String,
) {
    fun label(): String = RemoteStateField.labelFor(field)
    fun displayValue(): String = RemoteStateField.displayValueFor(field, value, unit)
    fun timestampLabel(): String = HISTORY_TIMESTAMP_FORMAT.format(sampledAt)

    private companion object {
        // The zone is fixed to UTC, so the text matches the literal UTC suffix whatever the device
        // zone is; the year is omitted.
        val HISTORY_TIMESTAMP_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd/MM HH:mm 'UTC'").withZone(ZoneOffset.UTC)
    }
}
