package com.cydenia.vehicleconnect.companion

import java.time.Instant

/**
 * Plan and access state of the account; trialEndsAt is null when no trial runs.
 */
data class TrialResult(
    val plan: String,
    val state: String,
    val trialEndsAt: Instant?,
)
