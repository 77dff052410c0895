/*
 * Preformatted texts and lock state shown by the vehicle widget.
 */
package com.cydenia.vehicleconnect.companion

data class WidgetState(
    val header: String,
    val battery: String,
    val range: String,
    val lock: HomeLock
)
