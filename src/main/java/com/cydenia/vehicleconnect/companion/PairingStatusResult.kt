/*
 * Asks the API for pairing status using only the invitation's pairing ID.
 */
package com.cydenia.vehicleconnect.companion

fun CompanionController.pairingStatusResult(invitation: PairingInvitation): CompanionPairingStatus =
    api.pairingStatus(invitation.pairingId)
