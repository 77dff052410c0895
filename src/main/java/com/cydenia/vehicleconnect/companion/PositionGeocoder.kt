/*
 * A suspending lookup of an approximate address for a vehicle position; it may return null.
 */
package com.cydenia.vehicleconnect.companion

interface PositionGeocoder {
    suspend fun resolve(position: VehiclePosition): ApproximateAddress?
}
