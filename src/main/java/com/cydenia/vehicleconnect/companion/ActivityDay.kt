/*
 * Groups one calendar date's timeline entries under a single title.
 */
package com.cydenia.vehicleconnect.companion

import java.time.LocalDate

data class ActivityDay(
    val date: LocalDate,
    val title: String,
    val entries: List<ActivityTimelineItem>,
)
