/*
 * Tracks a control command by its status string and derives progress flags, an ordinal phase and a
 * Portuguese user message from that status.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class CloudControlReceipt(
    val id: String,
    val requestId: String,
    val action: String,
    val status: String,
    val code: String?,
    val at: Instant?,
    val issuedAt: Instant? = at,
    val reason: String? = null,
    val acceptedAt: Instant? = null,
    val completedAt: Instant? = null,
) {
    /**
     * True only for requested, sent or accepted; any other status, including unknown ones, counts
     * as finished.
     */
    val pending: Boolean
        get() = status in setOf("requested", "sent", "accepted")

    val sending: Boolean
        get() = status in setOf("requested", "sent")

    /**
     * Orders progress as requested 0, sent 1, accepted 2; every other status, known or unknown,
     * maps to 3.
     */
    val phase: Int
        get() = when (status) {
            "requested" -> 0
            "sent" -> 1
            "accepted" -> 2
            else -> 3
        }

    /**
     * Rejected shows the reason when present, else controlError(code); any unlisted status falls
     * through to the last branch, whose text depends on whether code is observation_superseded.
     */
    val message: String
        get() = when (status) {
            "requested" -> "Preparando envio"
            "sent" -> "Enviando ao carro"
            "accepted" -> "Comando enviado. O estado do carro será atualizado em segundo plano"
            "expired" -> "O prazo de envio terminou. A ação não foi enviada"
            "cancelled" -> "Ação cancelada antes do envio"
            "rejected" -> reason ?: controlError(code)
            "observed" -> if (code == "car_confirmed") "Confirmado pelo carro" else "O carro informou o estado solicitado"
            else -> if (code == "observation_superseded") {
                "Comando enviado. Acompanhamento encerrado após uma nova ação"
            } else {
                "Resultado não confirmado. Confira o carro antes de tentar novamente"
            }
        }
}
