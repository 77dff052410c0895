/*
 * Represents a cloud reading as one of three shapes: a decimal number, text or a boolean.
 */
package com.cydenia.vehicleconnect.companion

import java.math.BigDecimal

sealed interface CloudDatum {
    data class Number(val value: BigDecimal) : CloudDatum
    data class Text(val value: String) : CloudDatum
    data class BooleanValue(val value: Boolean) : CloudDatum
}
