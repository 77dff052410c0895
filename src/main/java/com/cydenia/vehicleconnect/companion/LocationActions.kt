/*
 * Bundles two callbacks and two optional helpers; the callbacks default to no-ops and the helpers
 * to null, so callers may omit any of them.
 */
package com.cydenia.vehicleconnect.companion

data class LocationActions(
    val load: () -> Unit = {},
    val change: (Boolean) -> Unit = {},
    val tiles: MapTileLoader? = null,
    val geocoder: PositionGeocoder? = null,
)
