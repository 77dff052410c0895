/*
 * Fetches the vehicle's current location through api for the given session.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.requestLocationFetch(session: CompanionDeviceSession): VehicleLocation = api.location(session)
