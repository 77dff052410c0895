/*
 * Callbacks for loading, toggling and testing push settings, which default to doing nothing.
 */
package com.cydenia.vehicleconnect.companion

data class PushSettingsActions(
    val load: () -> Unit = {},
    val update: (PushPreference, Boolean) -> Unit = { _, _ -> },
    val test: () -> Unit = {},
)
