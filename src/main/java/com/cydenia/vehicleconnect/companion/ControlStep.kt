/*
 * Holds one labelled step, its state and an optional time.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class ControlStep(
    val label: String,
    val state: ControlStepState,
    val at: Instant? = null,
)
