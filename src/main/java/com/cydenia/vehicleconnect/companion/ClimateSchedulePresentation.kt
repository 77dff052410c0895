/*
 * Picks the latest notice that falls in the ten minutes after a scheduled run.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Duration

const val CLIMATE_WARNING = "O motor pode ligar para climatizar. Use somente em local aberto."

fun lastClimateResult(schedule: ClimateSchedule, notices: Iterable<ClimateNotice>): ClimateNotice? {
    val matching = notices.filter { notice ->
        val local = notice.occurredAt.atZone(scheduleZone)
        // Notices before the schedule existed are skipped. Both the notice's date and the day
        // before are tried, so a 23:55 run noticed at 00:03 still matches.
        notice.occurredAt >= schedule.createdAt && (0L..1L).any { offset ->
            val date = local.toLocalDate().minusDays(offset)
            val scheduled = date.atTime(schedule.draft.timing.time).atZone(scheduleZone).toInstant()
            date.dayOfWeek.value in schedule.draft.timing.weekdays &&
                notice.occurredAt >= scheduled &&
                notice.occurredAt <= scheduled.plus(Duration.ofMinutes(10))
        }
    }
    // Yields null when nothing matches.
    return matching.maxByOrNull { it.occurredAt }
}
