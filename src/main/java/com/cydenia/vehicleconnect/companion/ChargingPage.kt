/*
 * Holds one page of charging sessions and a nullable cursor string.
 */
package com.cydenia.vehicleconnect.companion

data class ChargingPage(val items: List<ChargingSession>, val nextCursor: String?)
