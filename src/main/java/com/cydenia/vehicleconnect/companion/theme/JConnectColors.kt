package com.cydenia.vehicleconnect.companion.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
    /**
     * Accent has no colour of its own: it reuses text, so it inverts with the theme.
     */
    val accent: Color get() = text
    val accentSoft: Color get() = surfaceMuted
    val warningSurface: Color get() = if (dark) Color(0xFF2E271B) else Color(0xFFF4ECDC)
    val accentOn: Color get() = onAccent
    val danger: Color get() = warning
    val panelRaised: Color get() = surfaceMuted

    /**
     * Cards and chips lift slightly in the light palette; the dark palette relies on the border
     * alone.
     */
    fun modelShadow(): Dp = if (dark) 0.dp else 1.dp

    fun modelBorder(): BorderStroke = BorderStroke(1.dp, line)
}
