/*
 * Holds one remote agent test command's status and turns its state string into a Portuguese
 * display label.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

data class RemoteAgentPing(
    val commandId: String,
    val state: String,
    val expiresAt: Instant,
    val completedAt: Instant?,
    val resultCode: String?,
) {
    fun label(): String = when (state) {
        "pending" -> "Aguardando a central"
        "accepted" -> "Recebido pela central"
        "succeeded" -> "Agente respondeu"
        "expired" -> "Teste expirou"
        "failed" -> "Agente não concluiu"
        else -> "Estado desconhecido"
    }

    /**
     * Only "pending" and "accepted" count as running, so unknown states count as finished.
     */
    val isRunning: Boolean
        get() = state == "pending" || state == "accepted"
}
