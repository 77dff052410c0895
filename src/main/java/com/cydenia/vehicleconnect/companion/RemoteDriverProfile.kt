/*
 * Holds one driver profile's string settings and revision; comfortSettings defaults to empty and
 * comfortSupported to false when not passed.
 */
package com.cydenia.vehicleconnect.companion

import br.com.cydenia.jconnect.protocol.ComfortPreference

data class RemoteDriverProfile(
    val profileId: String,
    val name: String,
    val color: String,
    val theme: String,
    val startupScreen: String,
    val dashboardDensity: String,
    val revision: Int,
    val comfortSettings: List<ComfortPreference> = emptyList(),
    val comfortSupported: Boolean = false,
)
