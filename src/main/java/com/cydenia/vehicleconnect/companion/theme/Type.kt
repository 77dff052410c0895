/*
 * Builds the Material typography from one bundled four-weight font family. Every style goes
 * through the type helper, so size, line height and family stay consistent.
 */
package com.cydenia.vehicleconnect.companion.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.cydenia.vehicleconnect.companion.R

/**
 * Compose matches each requested weight against these four faces, so every listed R.font resource
 * must exist.
 */
private val Inter = FontFamily(Font(R.font.inter_400, FontWeight.Normal), Font(R.font.inter_500, FontWeight.Medium), Font(R.font.inter_600, FontWeight.SemiBold), Font(R.font.inter_700, FontWeight.Bold))
/**
 * Uses sp so text follows the user's font scale; for example, type(15, 20) yields 15sp Normal text
 * on 20sp lines.
 */
private fun type(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(fontSize = size.sp, lineHeight = line.sp, fontWeight = weight, fontFamily = Inter)
/**
 * displaySmall, headlineMedium, headlineSmall and titleLarge are identical at 22/27 SemiBold; only
 * labelSmall adds letter spacing, via copy.
 */
val JConnectType = Typography(
    displayLarge = type(34, 38, FontWeight.SemiBold),
    displayMedium = type(28, 32, FontWeight.Bold),
    displaySmall = type(22, 27, FontWeight.SemiBold),
    headlineLarge = type(28, 32, FontWeight.Bold),
    headlineMedium = type(22, 27, FontWeight.SemiBold),
    headlineSmall = type(22, 27, FontWeight.SemiBold),
    titleLarge = type(22, 27, FontWeight.SemiBold),
    titleMedium = type(17, 22, FontWeight.SemiBold),
    titleSmall = type(15, 20, FontWeight.SemiBold),
    bodyLarge = type(15, 20),
    bodyMedium = type(15, 20),
    bodySmall = type(13, 17),
    labelLarge = type(15, 20, FontWeight.SemiBold),
    labelMedium = type(13, 17, FontWeight.Medium),
    labelSmall = type(11, 15, FontWeight.SemiBold).copy(letterSpacing = 0.99.sp),
)
