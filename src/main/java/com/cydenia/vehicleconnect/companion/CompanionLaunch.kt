/*
 * Carries the entry to open at launch and an optional vehicle id.
 */
package com.cydenia.vehicleconnect.companion

class CompanionLaunch(
    val entry: CompanionEntry,
    val vehicleId: String? = null,
)
