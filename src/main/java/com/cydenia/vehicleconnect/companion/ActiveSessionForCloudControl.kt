package com.cydenia.vehicleconnect.companion

import java.time.Instant

// Reuses the session unless it expires within the next 90 seconds.
fun CompanionController.activeSessionForCloudControl(
    session: CompanionDeviceSession,
): CompanionDeviceSession = if (Instant.now().isBefore(session.expiresAt.minusSeconds(90))) {
    session
} else {
    // Also reached when already expired, or when exactly 90 seconds remain.
    api.establishSession(session.vehicleId)
}
