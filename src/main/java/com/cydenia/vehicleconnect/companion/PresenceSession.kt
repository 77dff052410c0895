package com.cydenia.vehicleconnect.companion

import java.time.Instant

internal suspend fun CompanionController.presenceSession(
    vehicleId: String,
): CompanionDeviceSession {
    val existing = deviceSession
    // Reuse the cached session only for the same vehicle and with at least 15 seconds left.
    return if (
        existing != null &&
        existing.vehicleId == vehicleId &&
        Instant.now().isBefore(existing.expiresAt.minusSeconds(15))
    ) {
        existing
    } else {
        // A new session is opened when none is cached or it is near expiry, but it is not stored
        // here.
        api.establishSession(vehicleId)
    }
}
