/*
 * Claims a pairing invitation under the account session, sending this device's name along.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.claimPairing(
    invitation: PairingInvitation,
    session: AccountSession,
): CompanionPairingStatus =
    api.claim(invitation, session, deviceName())
