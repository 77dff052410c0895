/*
 * Formats pressures given in kilopascals for a chosen display unit, and maps a stored preference
 * name back to a unit.
 */
package com.cydenia.vehicleconnect.companion

import java.math.BigDecimal
import java.math.RoundingMode

enum class PressureUnit(
    val label: String,
    private val divisor: BigDecimal,
    private val decimals: Int
) {
    PSI(
        label = "",
        divisor = BigDecimal(""),
        decimals = 1
    ),
    BAR(
        label = "bar",
        divisor = BigDecimal("100"),
        decimals = 2
    ),
    KPA(
        label = "",
        divisor = BigDecimal.ONE,
        decimals = 1
    );

    /**
     * Values outside 0 to 600 kPa show "Indisponível"; otherwise the value is divided, rounded
     * half-up to the unit's decimals and given a decimal comma, so BAR turns 235 into "2,35 bar".
     */
    fun format(kpa: BigDecimal): String = if (
        kpa >= BigDecimal.ZERO &&
        kpa <= BigDecimal("600")
    ) {
        kpa.divide(divisor, decimals, RoundingMode.HALF_UP)
            .toPlainString()
            .replace('.', ',') + " $label"
    } else {
        "Indisponível"
    }

    companion object {
        /**
         * Only an exact enum name matches; null or unknown names fall back to PSI.
         */
        fun fromPreference(value: String?): PressureUnit = PressureUnit.entries
            .firstOrNull { it.name == value }
            ?: PSI
    }
}
