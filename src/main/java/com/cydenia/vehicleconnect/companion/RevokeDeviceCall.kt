/*
 * Revokes the given device; check throws IllegalStateException when api returns false.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.revokeDeviceCall(session: CompanionDeviceSession, deviceId: String) {
	check(api.revokeDevice(session, deviceId))
}
