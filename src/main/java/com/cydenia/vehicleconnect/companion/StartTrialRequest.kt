/*
 * Starts a trial for the given account through the controller's API.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.startTrialRequest(account: AccountSession): TrialResult =
    api.startTrial(account)
