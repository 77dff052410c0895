/*
 * Wraps a draft with an id, creation time, optional next run and warning.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class ClimateSchedule(
    val id: String,
    val draft: ClimateScheduleDraft,
    val createdAt: Instant,
    val nextRunAt: Instant?,
    val warning: String,
)
