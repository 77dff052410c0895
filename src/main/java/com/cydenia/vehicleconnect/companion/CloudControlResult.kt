/*
 * Looks up the receipt of an earlier cloud control request by its request ID.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.cloudControlResult(
    active: () -> CompanionDeviceSession,
    intent: CloudControlIntent,
): CloudControlReceipt = api.cloudControlResult(active(), intent.requestId)
