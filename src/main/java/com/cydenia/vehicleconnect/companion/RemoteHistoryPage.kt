/*
 * Holds one page of history items; nextCursor and retentionDays may be null.
 */
package com.cydenia.vehicleconnect.companion

data class RemoteHistoryPage(
    val items: List<RemoteHistoryItem>,
    val nextCursor: String?,
    val retentionDays: Int?,
)
