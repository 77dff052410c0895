/*
 * Holds one palette's colors plus a dark flag. accent and accentSoft alias text and surfaceMuted
 * on each read, so copy() changing those changes them too.
 */
package com.cydenia.vehicleconnect.companion.theme

import androidx.compose.ui.graphics.Color

data class JConnectColors(
    val canvas: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val text: Color,
    val muted: Color,
    val subtle: Color,
    val line: Color,
    val success: Color,
    val warning: Color,
    val onAccent: Color,
    val dark: Boolean,
) {
    val accent: Color get() = text
    val accentSoft: Color get() = surfaceMuted
    val warningSurface: Color get() = if (dark) Color(0xFF2E271B) else Color(0xFFF4ECDC)
}
