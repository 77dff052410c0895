/*
 * Holds one reported reading for a named field and turns it into display text. Labels and most
 * formatting come from the field's CLOUD_FIELDS entry.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class CloudValue(
    val field: String,
    val datum: CloudDatum,
    val unit: String?,
    val observedAt: Instant?,
    val sampledAt: Instant?,
    val source: String,
    val confirmed: Boolean
) {
    /**
     * Throws when field is not a key of CLOUD_FIELDS.
     */
    val label: String get() = CLOUD_FIELDS.getValue(this.field).label
    // Tyre pressures reported in kPa are shown in the chosen pressure unit.
    fun displayValue(pressureUnit: PressureUnit = PressureUnit.PSI): String =
        if (field.startsWith("vehicle.tyres.") && field.endsWith(".pressure") && unit == "kPa" && datum is CloudDatum.Number)
            /**
             * Tyre pressures in other units, or with non-numeric data, fall through to the field's
             * own format.
             */
            pressureUnit.format(datum.value)
        else CLOUD_FIELDS.getValue(field).format(datum)
    /**
     * Only observedAt is used here, and sampledAt is ignored.
     */
    fun consultationLabel(): String =
        observedAt?.let { "Consultado em ${CLOUD_TIME.format(it)}" } ?: "Horário da consulta indisponível"
}
