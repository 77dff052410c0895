/*
 * Records whether cloud validation is available, active and not yet expired.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class CloudValidation(
    val available: Boolean = false,
    val active: Boolean = false,
    val expiresAt: Instant? = null
) {
    /**
     * A null expiry counts as inactive.
     */
    fun activeAt(now: Instant): Boolean = available && active && expiresAt?.isAfter(now) == true
}
