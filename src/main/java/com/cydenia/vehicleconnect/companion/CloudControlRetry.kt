/*
 * Resends the whole intent with the session that active() returns on each call.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.cloudControlRetry(
    active: () -> CompanionDeviceSession,
    intent: CloudControlIntent,
): CloudControlReceipt = api.cloudControl(active(), intent)
