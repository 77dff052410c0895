package com.cydenia.vehicleconnect.companion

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
