package com.cydenia.vehicleconnect.companion

/**
 * One vehicle the connected car account offers for selection ("choices" in the connection
 * payload).
 */
data class CloudVehicleChoice(val id: String, val label: String)
