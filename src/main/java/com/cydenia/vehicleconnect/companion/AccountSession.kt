/*
 * Holds one signed-in account's session, token expiry and profile fields.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class AccountSession(
    val sessionId: String,
    val accessToken: String,
    val expiresAt: Instant,
    val accountId: String,
    val displayName: String,
    val email: String,
    val plan: String,
) {
    /**
     * Builds the header value from the scheme word, then sessionId and accessToken joined by a
     * dot.
     */
    fun authorization(): String = "AccountSession $sessionId.$accessToken"
}
