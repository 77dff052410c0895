/*
 * Defines the light and dark palettes that JConnectTheme chooses between by its dark flag. Each
 * fills every JConnectColors field, and the stored dark flag decides which fixed warningSurface
 * color that palette returns.
 */
package com.cydenia.vehicleconnect.companion.theme

import androidx.compose.ui.graphics.Color

val LightColors = JConnectColors(
    canvas = Color(0xFFF3F3F1), surface = Color.White, surfaceMuted = Color(0xFFECECE9),
    text = Color(0xFF17191C), muted = Color(0xFF646970), subtle = Color(0xFF9A9EA4),
    line = Color(0xFFE5E5E2),
    success = Color(0xFF3F7A69), warning = Color(0xFFA9741F),
    onAccent = Color.White, dark = false,
)

/**
 * Keep dark = true here, because warningSurface reads this flag rather than the theme's.
 */
val DarkColors = JConnectColors(
    canvas = Color(0xFF0F1113), surface = Color(0xFF191C1F), surfaceMuted = Color(0xFF22262A),
    text = Color(0xFFF1F2F3), muted = Color(0xFF9DA3AA), subtle = Color(0xFF6C727A),
    line = Color(0xFF272B30),
    success = Color(0xFF7DBBA8), warning = Color(0xFFD9A85A),
    onAccent = Color(0xFF111315), dark = true,
)
