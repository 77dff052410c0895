/*
 * Pairs an open-vehicle action with the instant it was observed.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class OpenVehicleState(val action: OpenVehicleAction, val observedAt: Instant)
