/*
 * Push settings screen state, where preferences stay null until they are loaded.
 */
package com.cydenia.vehicleconnect.companion

data class PushSettingsState(
    val preferences: PushPreferences? = null,
    val loading: Boolean = false,
    val testing: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
