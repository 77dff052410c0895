/*
 * Records one detected remote capability, its source, and whether it can be read or commanded.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class RemoteCapability(
    val name: String,
    val state: String,
    val source: String,
    val readable: Boolean,
    val commandable: Boolean,
    val detectedAt: Instant,
)
