/*
 * Returns the device fingerprint, leaving loading or first-time creation to DeviceIdentity.
 */
package com.cydenia.vehicleconnect.companion

internal fun CompanionController.loadFingerprint(): String =
    DeviceIdentity.loadOrCreateFingerprint()
