package com.cydenia.vehicleconnect.companion

import java.time.Instant

/**
 * Returns the session actually used, so callers can keep a renewed one.
 */
internal suspend fun CompanionController.carlinkoResult(
    session: CompanionDeviceSession,
    command: CarlinkoCommand,
): Pair<CompanionDeviceSession, CarlinkoConnectionState> {
    // Renew the session when it expires within the next 15 seconds.
    val active = if (Instant.now().isBefore(session.expiresAt.minusSeconds(15))) {
        session
    } else {
        api.establishSession(session.vehicleId)
    }
    return try {
        active to api.carlinko(active, command)
    } catch (failure: ApiFailure) {
        // Retry once with a fresh session when the current one lacks the needed scope.
        if (failure.code != "insufficient_scope") throw failure
        // There is only one retry; a second failure reaches the caller.
        val widened = api.establishSession(session.vehicleId)
        widened to api.carlinko(widened, command)
    }
}
