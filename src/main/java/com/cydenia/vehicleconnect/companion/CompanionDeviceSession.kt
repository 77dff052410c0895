/*
 * Holds one companion device's session: its access token, vehicle and device ids, and expiry time.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class CompanionDeviceSession(
    val sessionId: String,
    val accessToken: String,
    val vehicleId: String,
    val deviceId: String,
    val expiresAt: Instant,
)
