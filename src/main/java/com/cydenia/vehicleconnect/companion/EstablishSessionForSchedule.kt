/*
 * Opens a new session for the given session's vehicle, whatever its expiry.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.establishSessionForSchedule(
    session: CompanionDeviceSession,
): CompanionDeviceSession = api.establishSession(session.vehicleId)
