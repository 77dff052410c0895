/*
 * Always opens a new session for the same vehicle and ignores the old session's expiry.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.establishSessionForCloudControl(
    session: CompanionDeviceSession,
): CompanionDeviceSession = api.establishSession(session.vehicleId)
