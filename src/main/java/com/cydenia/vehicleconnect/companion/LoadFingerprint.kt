package com.cydenia.vehicleconnect.companion

private fun CompanionController.loadFingerprint(): String =
    DeviceIdentity.loadOrCreateFingerprint()
