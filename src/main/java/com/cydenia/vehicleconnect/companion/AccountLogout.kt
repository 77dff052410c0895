/*
 * Logs the account out through api.logout and changes no controller state itself.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.logoutAccount(
    account: AccountSession,
) {
    api.logout(account)
}
