/*
 * Suspending single-method loader that returns a Bitmap for a MapTile, or null.
 */
package com.cydenia.vehicleconnect.companion

import android.graphics.Bitmap

fun interface MapTileLoader {
    suspend fun load(tile: MapTile): Bitmap?
}
