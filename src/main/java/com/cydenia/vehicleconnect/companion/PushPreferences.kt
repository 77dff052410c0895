/*
 * Server master push switch plus an enabled flag for each event type key.
 */
package com.cydenia.vehicleconnect.companion

data class PushPreferences(
    val serverEnabled: Boolean,
    val types: Map<String, Boolean>,
)
