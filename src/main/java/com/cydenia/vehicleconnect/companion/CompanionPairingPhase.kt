/*
 * Enumerates the pairing stages that CompanionPairingUiState maps to texts and expiry rules.
 */
package com.cydenia.vehicleconnect.companion

enum class CompanionPairingPhase {
    BACKEND_CHECKING,
    BACKEND_OFFLINE,
    READY_FOR_LOGIN,
    READY_FOR_INVITATION,
    CLAIMING,
    AWAITING_CAR_CONFIRMATION,
    PAIRED,
    EXPIRED
}
