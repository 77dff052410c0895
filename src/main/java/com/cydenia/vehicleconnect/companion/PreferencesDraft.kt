/*
 * Holds capacity and tariff text as typed and yields ChargingPreferences only when each field is
 * blank or a number in range.
 */
package com.cydenia.vehicleconnect.companion

data class PreferencesDraft(val capacity: String, val tariff: String) {
    /**
     * Accepts digits with an optional comma or period fraction, so "52,5" becomes 52.5; signs,
     * exponents and thousands separators give null.
     */
    private fun String.decimal(): Double? = trim()
        .takeIf { "[0-9]+([,.][0-9]+)?".toRegex().matches(it) }
        ?.replace(',', '.')
        ?.toDoubleOrNull()

    private val capacityValue: Double? get() = capacity.decimal()
    private val tariffValue: Double? get() = tariff.decimal()
    val capacityValid: Boolean
        get() = capacity.isBlank() || capacityValue?.let { it in 1.0..150.0 } == true
    val tariffValid: Boolean
        get() = tariff.isBlank() || tariffValue?.let { it in 0.01..10.0 } == true
    /**
     * A blank field passes and reaches ChargingPreferences as null, while one invalid field makes
     * the whole result null.
     */
    val preferences: ChargingPreferences?
        get() = if (capacityValid && tariffValid) {
            ChargingPreferences(capacityValue, tariffValue)
        } else {
            null
        }
}
