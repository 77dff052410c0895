/*
 * Lists four climate outcomes, each carrying a display label.
 */
package com.cydenia.vehicleconnect.companion

enum class ClimateResult(val label: String)
{
    EXECUTED("ligado pelo carro"),
    REJECTED("recusado"),
    NOT_EXECUTED("não enviado"),
    UNCONFIRMED("sem confirmação"),
}
