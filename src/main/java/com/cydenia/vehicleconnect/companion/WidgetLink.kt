/*
 * Account and vehicle ids a widget refresh is allowed to query.
 */
package com.cydenia.vehicleconnect.companion

internal data class WidgetLink(
    val accountId: String,
    val vehicleId: String
)
