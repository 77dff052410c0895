/*
 * Wraps content in the app theme. It picks a palette by the dark flag, maps that palette onto a
 * Material 3 color scheme, and publishes both. The palette goes out through LocalJConnectColors,
 * and the scheme goes out with JConnectType and JConnectShapes through MaterialTheme. Custom
 * fields such as success or warningSurface come from LocalJConnectColors.current, and standard
 * roles come from MaterialTheme.colorScheme.
 */
package com.cydenia.vehicleconnect.companion.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A static local, so providing a different palette recomposes the whole subtree; reads outside
 * JConnectTheme get LightColors.
 */
val LocalJConnectColors = staticCompositionLocalOf { LightColors }

/**
 * dark defaults to the system setting at composition; passing it forces either mode regardless of
 * the device.
 */
@Composable
fun JConnectTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (dark) DarkColors else LightColors
    // Copying the stock scheme keeps roles not listed here at Material defaults; primary and
    // secondary both become text, and error becomes warning.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        background = colors.canvas,
        onBackground = colors.text,
        surface = colors.surface,
        onSurface = colors.text,
        surfaceVariant = colors.surfaceMuted,
        onSurfaceVariant = colors.muted,
        surfaceTint = colors.surface,
        primary = colors.text,
        onPrimary = colors.onAccent,
        primaryContainer = colors.surfaceMuted,
        onPrimaryContainer = colors.text,
        secondary = colors.text,
        onSecondary = colors.onAccent,
        secondaryContainer = colors.surfaceMuted,
        onSecondaryContainer = colors.text,
        tertiary = colors.success,
        onTertiary = colors.canvas,
        tertiaryContainer = colors.surfaceMuted,
        onTertiaryContainer = colors.text,
        error = colors.warning,
        onError = colors.canvas,
        errorContainer = colors.surfaceMuted,
        onErrorContainer = colors.warning,
        outline = colors.muted,
        outlineVariant = colors.line,
        inverseSurface = colors.text,
        inverseOnSurface = colors.onAccent,
        inversePrimary = colors.onAccent,
        surfaceDim = colors.canvas,
        surfaceBright = colors.surface,
        surfaceContainerLowest = colors.surface,
        surfaceContainerLow = colors.surfaceMuted,
        surfaceContainer = colors.canvas,
        surfaceContainerHigh = colors.surface,
        surfaceContainerHighest = colors.surface,
    )
    CompositionLocalProvider(LocalJConnectColors provides colors) {
        MaterialTheme(colorScheme = scheme, typography = JConnectType, shapes = JConnectShapes, content = content)
    }
}
