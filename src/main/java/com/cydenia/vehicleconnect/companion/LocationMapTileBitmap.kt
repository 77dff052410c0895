package com.cydenia.vehicleconnect.companion

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Resolves the bitmap for the 3×3 grid cell at [index] (row-major), or null when it has no tile. */
internal suspend fun loadTileBitmap(center: MapTileCenter, index: Int, loader: MapTileLoader): ImageBitmap? {
    // Row-major split over three columns: index 5 gives col 2, row 1; a missing tile returns null
    // before the loader runs.
    val col = index % 3
    val row = index / 3
    val tile = center.tileAt(col, row) ?: return null
    return loader.load(tile)?.asImageBitmap()
}
