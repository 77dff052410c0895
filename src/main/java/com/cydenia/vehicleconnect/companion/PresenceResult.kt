/*
 * Raw presence state text with an optional last-seen timestamp.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class PresenceResult(val state: String, val lastSeenAt: Instant?)
