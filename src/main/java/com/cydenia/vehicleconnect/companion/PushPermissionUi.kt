/*
 * Holds the push permission state and prompt flag, with activate and dismiss callbacks that
 * default to doing nothing.
 */
package com.cydenia.vehicleconnect.companion

data class PushPermissionUi(
    val state: PushPermission = PushPermission.UNAVAILABLE,
    val showPrompt: Boolean = false,
    val onActivate: () -> Unit = {},
    val onDismissPrompt: () -> Unit = {},
)
