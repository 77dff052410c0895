/*
 * Pairs a time of day with weekday numbers, valid only within 1..7.
 */
package com.cydenia.vehicleconnect.companion

import java.time.LocalTime

data class ScheduleTime(val time: LocalTime, val weekdays: Set<Int>) { val valid get() = weekdays.isNotEmpty() && weekdays.all { it in 1..7 } }
