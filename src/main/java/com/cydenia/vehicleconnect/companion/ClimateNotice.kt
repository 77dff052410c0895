/*
 * Records a climate outcome along with its time and message text.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class ClimateNotice(val occurredAt: Instant, val result: ClimateResult, val text: String)
{
    /**
     * Strips the known leading phrase for rejected or unexecuted results; any other result has no
     * reason.
     */
    val reason: String? get() = when(result)
    {
        ClimateResult.REJECTED -> text.removePrefix("Comando recusado. ")
        ClimateResult.NOT_EXECUTED -> text.removePrefix("Não executado. ")
        else -> null
    }
}
