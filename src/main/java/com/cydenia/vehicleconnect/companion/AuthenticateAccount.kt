/*
 * Optionally registers the account, then always logs in with the trimmed email and the untrimmed
 * password, returning that login's session.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.authenticateAccount(
    register: Boolean,
    displayName: String,
    email: String,
    password: String,
): AccountSession {
    if (register) {
        api.register(displayName.trim(), email.trim(), password)
    }
    return api.login(email.trim(), password)
}
