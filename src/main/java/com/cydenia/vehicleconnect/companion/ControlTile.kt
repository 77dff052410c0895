/*
 * Carries a control group's status text, two flags and an optional preferred action.
 */
package com.cydenia.vehicleconnect.companion

data class ControlTile(
    val group: ControlGroup,
    val status: String,
    val active: Boolean,
    val enabled: Boolean,
    val preferredAction: String?,
)
