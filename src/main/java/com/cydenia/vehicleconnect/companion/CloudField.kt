/*
 * Describes how one cloud field is checked and shown. accepts tests whether a reported value and
 * unit fit the field, and format turns a value into display text using pt-BR number style.
 */
package com.cydenia.vehicleconnect.companion

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.ranges.ClosedFloatingPointRange

data class CloudField(
    val label: String,
    val group: CloudGroup,
    val unit: String? = null,
    val decimals: Int = 0,
    val range: ClosedFloatingPointRange<Double>? = null,
    val states: Map<String, String> = emptyMap(),
    val door: Boolean = false,
    val openLabel: String = "Aberta",
    val closedLabel: String = "Fechada"
) {
    /**
     * The units must match exactly, and a null field unit matches only a null reported unit; a
     * number is rejected when no range is set.
     */
    fun accepts(value: CloudDatum, actualUnit: String?): Boolean =
        actualUnit == unit && when (value) {
            is CloudDatum.Number -> range?.contains(value.value.toDouble()) == true
            is CloudDatum.Text -> value.value in states
            is CloudDatum.BooleanValue -> door
        }

    /**
     * A text value whose key is missing from states makes getValue throw.
     */
    fun format(value: CloudDatum): String = when (value) {
        is CloudDatum.Number -> (NumberFormat.getNumberInstance(Locale.forLanguageTag("pt-BR")).apply {
            // Example: with decimals 1, a value of 23.45 rounds half up to "23,5", and the unit
            // celsius makes it "23,5 °C".
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
            roundingMode = RoundingMode.HALF_UP
        }.format(value.value) + " " + when (unit) {
            "celsius" -> "°C"
            "L/100km" -> "L/100 km"
            "kWh/100km" -> "kWh/100 km"
            else -> unit.orEmpty()
        }).trim()
        is CloudDatum.Text -> states.getValue(value.value)
        is CloudDatum.BooleanValue -> if (value.value) openLabel else closedLabel
    }
}
