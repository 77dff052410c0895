package com.cydenia.vehicleconnect.companion

/**
 * The comfort-profile actions the screens send to the controller.
 */
data class ComfortProfileActions(
    val load: () -> Unit,
    val create: (String) -> Unit,
    val save: (RemoteDriverProfile) -> Unit,
    val delete: (String) -> Unit,
)
