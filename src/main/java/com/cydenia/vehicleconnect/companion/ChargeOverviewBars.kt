/*
 * Draws a charge bar inside a constrained box: a rounded fill whose width follows the state of
 * charge, and a thin limit marker, each drawn only when its value is non-null. The marker's offset
 * is scaled against maxWidth minus its own 2dp width, so a limit of 100 sits flush at the right
 * edge; with 202dp, a limit of 50 places it at 100dp.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydenia.vehicleconnect.companion.theme.JConnectColors

import java.math.BigDecimal

@Composable
internal fun BoxWithConstraintsScope.ChargeOverviewBars(soc: BigDecimal?, target: Int?, colors: JConnectColors) {
    soc?.let {
        // The charge is clamped to 0–100 before scaling, so 45.5 fills 0.455 of the width and 130
        // fills all of it.
        Box(
                modifier = Modifier.fillMaxWidth(fraction = it.toFloat().coerceIn(0.0f, 100.0f) / 100.0f).fillMaxHeight().background(color = colors.text, shape = CircleShape),
            )
    }
    // Charge limit marker, positioned along the bar by percentage.
    target?.let { target ->
        Box(
                modifier = Modifier.offset(x = (this.maxWidth - 2.dp) * (target.coerceIn(0, 100) / 100.0f)).size(width = 2.dp, height = 8.dp).background(color = colors.success),
            )
    }
}
