/*
 * Holds a pairing status string together with the instant it expires.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class CompanionPairingStatus(
    val status: String,
    val expiresAt: Instant
)
