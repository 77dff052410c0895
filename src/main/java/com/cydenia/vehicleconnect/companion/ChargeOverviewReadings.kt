/*
 * Renders two muted text lines for the charge overview: the electric and total ranges taken from
 * the cloud readings, then the charge limit.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.cydenia.vehicleconnect.companion.theme.JConnectColors

@Composable
internal fun FlowRowScope.ChargeOverviewReadings(readings: Map<String, CloudValue>, colors: JConnectColors, target: Int?) {
    // Ranges are looked up by positions 1 and 2 of CLOUD_QUICK_FIELDS, and a missing reading falls
    // back to a dash placeholder.
    val electricRange: String? = readings[CLOUD_QUICK_FIELDS[1]]?.displayValue()
    val electric: String = electricRange?.plus(" elétrica") ?: "Autonomia elétrica —"
    val totalRange: String? = readings[CLOUD_QUICK_FIELDS[2]]?.displayValue()
    val total: String = totalRange?.plus(" total") ?: "Autonomia total —"
    Text(text = electric + " · " + total, color = colors.muted, fontSize = 13.sp)
    // A null target shows a dash, and 80 reads "limite 80 %".
    Text(text = target?.let { target -> "limite $target %" } ?: "limite —", color = colors.muted, fontSize = 13.sp)
}
