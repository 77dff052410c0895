/*
 * Holds a street line and an optional area, which defaults to null.
 */
package com.cydenia.vehicleconnect.companion

data class ApproximateAddress(
    val line: String,
    val area: String? = null,
)
