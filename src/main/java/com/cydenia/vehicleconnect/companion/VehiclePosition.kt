/*
 * Builds a Portuguese freshness label for a position fix by adding the fix's server-side age to
 * the time since the query, shown in whole minutes.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Duration
import java.time.Instant

class VehiclePosition(
    val latitude: Double,
    val longitude: Double,
    val reportedAt: Instant?,
    val observedAt: Instant,
    val ageSeconds: Long?
) {
    fun freshness(now: Instant): String {
        val queryLag = Duration.between(observedAt, now).seconds.coerceAtLeast(0)
        val reported = reportedAt ?: return "Horário da posição não informado · consultado ${minutesAgo(queryLag)}"
        // Without ageSeconds the age is the gap from reportedAt to observedAt; negatives clamp to
        // 0.
        val serverAge = (ageSeconds ?: Duration.between(reported, observedAt).seconds).coerceAtLeast(0)
        // Capping first keeps the sum within Long; 90 s age plus 45 s lag gives 135 s, "2 min
        // atrás".
        val totalSeconds = (serverAge.coerceAtMost(Long.MAX_VALUE - queryLag) + queryLag)
        return "Posição de ${minutesAgo(totalSeconds)}"
    }
}

/** Whole minutes, truncated: under a minute reads "agora". */
fun minutesAgo(seconds: Long): String {
    val minutes = seconds / 60
    return if (minutes == 0L) "agora" else "$minutes min atrás"
}
