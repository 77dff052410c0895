package com.cydenia.vehicleconnect.companion

/** Slippy-map tile at the fixed zoom 16. */
data class MapTile(val x: Int, val y: Int)
