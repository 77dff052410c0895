package com.cydenia.vehicleconnect.companion

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

internal data class MapTileCenter(
    val x: Int,
    val y: Int,
    val offsetX: Double,
    val offsetY: Double,
) {
    /**
     * Column and row 1 give the centre tile. Rows past either edge return null, while columns
     * wrap, so x 0 with column 0 gives tile 65535.
     */
    fun tileAt(column: Int, row: Int): MapTile? {
        val tileY = y + row - 1
        if (tileY !in 0 until 65_536) return null
        return MapTile(Math.floorMod(x + column - 1, 65_536), tileY)
    }
}

/**
 * Slippy-map (Web Mercator) tile at zoom 16 holding the position, with the position's fractional
 * place inside that tile as offsetX and offsetY.
 */
internal fun mapTileCenter(latitude: Double, longitude: Double): MapTileCenter {
    val tiles = 65_536.0
    val latitudeRadians = Math.toRadians(latitude)
    val tileX = (longitude + 180.0) / 360.0 * tiles
    val tileY = (1.0 - ln(tan(latitudeRadians) + 1.0 / cos(latitudeRadians)) / PI) / 2.0 * tiles
    val x = floor(tileX)
    val y = floor(tileY)
    return MapTileCenter(x.toInt(), y.toInt(), tileX - x, tileY - y)
}
