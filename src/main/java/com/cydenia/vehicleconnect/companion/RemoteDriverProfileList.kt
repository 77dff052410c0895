/*
 * Pairs driver profiles with activeProfileId; this class does not check that the id is among them.
 */
package com.cydenia.vehicleconnect.companion

data class RemoteDriverProfileList(
    val activeProfileId: String,
    val profiles: List<RemoteDriverProfile>,
)
