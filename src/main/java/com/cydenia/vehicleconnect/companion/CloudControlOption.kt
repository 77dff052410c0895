/*
 * Describes whether one action is enabled, with an optional reason and optional numeric range and
 * step.
 */
package com.cydenia.vehicleconnect.companion

data class CloudControlOption(
    val action: String,
    val enabled: Boolean,
    val reason: String?,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val step: Double? = null,
)
