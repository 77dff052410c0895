/*
 * Refreshes the account device list by delegating straight to refreshDevices.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshAccountDevices(
    session: CompanionDeviceSession,
) {
    refreshDevices(session)
}
