/*
 * Tags shown on a session, each with its display text.
 */
package com.cydenia.vehicleconnect.companion

enum class ChargingSessionLabel(val text: String) {
    INTERRUPTED("Interrompida"),
    ESTIMATED("Estimada"),
}
