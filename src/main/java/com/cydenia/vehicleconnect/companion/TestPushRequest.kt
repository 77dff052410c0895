/*
 * Sends a test push for the device session through the controller's API.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.testPushRequest(session: CompanionDeviceSession): PushTestResult =
    api.testPush(session)
