/*
 * Holds the ordered control steps and an optional notice text.
 */
package com.cydenia.vehicleconnect.companion

data class ControlProgress(val steps: List<ControlStep>, val notice: String? = null)
