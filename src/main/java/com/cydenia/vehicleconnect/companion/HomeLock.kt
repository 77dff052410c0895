package com.cydenia.vehicleconnect.companion

/**
 * Built by homeLock; action is null when the lock state is unknown.
 */
data class HomeLock(
    val state: String,
    val action: String?,
    val label: String,
)
