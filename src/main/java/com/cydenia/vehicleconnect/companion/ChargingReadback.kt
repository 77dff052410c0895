/*
 * Result of reading a sent charge setting back from the cloud.
 */
package com.cydenia.vehicleconnect.companion

enum class ChargingReadback {
    MATCHED,
    DIFFERENT,
    UNAVAILABLE,
}
