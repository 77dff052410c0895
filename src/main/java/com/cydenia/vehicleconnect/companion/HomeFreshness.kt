package com.cydenia.vehicleconnect.companion

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.JConnectColors

/**
 * Built by homeFreshness; stale is true with no data or past 15 minutes.
 */
data class HomeFreshness(
    val label: String,
    val stale: Boolean,
)

/**
 * Chip content: a dot (success while fresh, warning when stale) and the label.
 */
@Composable
fun HomeFreshness.homeChipContent(colors: JConnectColors) {
    ModelDot(if (stale) colors.warning else colors.success)
    Text(label, fontSize = 13.sp)
}
