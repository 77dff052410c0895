/*
 * Describes one control request to send; each instance gets a new random request id unless one is
 * given.
 */
package com.cydenia.vehicleconnect.companion

import java.util.UUID

data class CloudControlIntent(
    val action: String,
    val temperatureC: Double? = null,
    val level: Int? = null,
    val requestId: String = UUID.randomUUID().toString(),
)
