/*
 * One page of vehicle notices plus an optional cursor string.
 */
package com.cydenia.vehicleconnect.companion

data class NoticePage(
    val items: List<VehicleNotice> = emptyList(),
    val nextCursor: String? = null,
)
