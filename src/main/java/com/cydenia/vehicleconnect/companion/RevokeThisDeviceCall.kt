package com.cydenia.vehicleconnect.companion

import java.time.Instant

internal suspend fun CompanionController.revokeThisDeviceCall(vehicleId:String, pushVehicle: String?): String {
	val existing = deviceSession
	// Reuse the current session only if it stays valid for at least 15 more seconds
	val session = if (existing != null && Instant.now()
			.isBefore(existing.expiresAt.minusSeconds(15L))
	) {
		existing
	} else {
		api.establishSession(vehicleId)
	}
	// Push removal uses the same session before this device is revoked.
	push.remove(pushVehicle, session)
	check(api.revokeDevice(session, session.deviceId))
	// The identity rotates only after a confirmed revocation; the new value is returned.
	return DeviceIdentity.rotate()
	}
