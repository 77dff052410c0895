/*
 * Passes the optional preference changes to api.pushPreferences and returns its result.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.requestPushSettingsCall(session: CompanionDeviceSession, changes: Map<String, Boolean>?) =
	api.pushPreferences(session, changes)
