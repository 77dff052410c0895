/*
 * Sends the intent to the API with the session that active() returns.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.cloudControl(
    active: () -> CompanionDeviceSession,
    intent: CloudControlIntent,
): CloudControlReceipt = api.cloudControl(active(), intent)
