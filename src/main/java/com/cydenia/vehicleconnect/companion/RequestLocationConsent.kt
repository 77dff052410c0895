/*
 * Sends the enable or disable location command and returns the locationEnabled value from the
 * reply.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.requestLocationConsent(enabled: Boolean, session: CompanionDeviceSession): Boolean =
	api.carlinko(session, CarlinkoCommand(if (enabled) "enable_location" else "disable_location")).locationEnabled
