package com.cydenia.vehicleconnect.companion

/**
 * Built by homeFreshness; stale is true with no data or past 15 minutes.
 */
data class HomeFreshness(
    val label: String,
    val stale: Boolean,
)
