/*
 * Models the pairing screen as a phase plus an optional expiry time in epoch milliseconds. at()
 * applies that expiry to the invitation phases. headline() and detail() map every phase to
 * Portuguese text, and canEnterInvitation() tells whether the invitation field is open. The stored
 * phase never changes by itself, so the texts show expiry only after at() has been called with the
 * current clock.
 */
package com.cydenia.vehicleconnect.companion

data class CompanionPairingUiState(
    val phase: CompanionPairingPhase = CompanionPairingPhase.BACKEND_CHECKING,
    val expiresAtEpochMillis: Long? = null,
) {
    // Invitation-related phases turn into EXPIRED once the expiry time has passed.
    fun at(nowEpochMillis: Long): CompanionPairingUiState =
        if (phase in setOf(
                CompanionPairingPhase.READY_FOR_INVITATION,
                CompanionPairingPhase.CLAIMING,
                CompanionPairingPhase.AWAITING_CAR_CONFIRMATION,
            ) && expiresAtEpochMillis != null && nowEpochMillis >= expiresAtEpochMillis
        ) copy(phase = CompanionPairingPhase.EXPIRED)
        else this

    fun headline(): String = when (phase) {
        CompanionPairingPhase.BACKEND_CHECKING -> "Verificando ambiente seguro"
        CompanionPairingPhase.BACKEND_OFFLINE -> "Backend indisponível"
        CompanionPairingPhase.READY_FOR_LOGIN -> "Entre para conectar seu carro"
        CompanionPairingPhase.READY_FOR_INVITATION -> "Informe o convite do carro"
        CompanionPairingPhase.CLAIMING -> "Validando convite"
        CompanionPairingPhase.AWAITING_CAR_CONFIRMATION -> "Confirme na central"
        CompanionPairingPhase.PAIRED -> "Veículo pareado"
        CompanionPairingPhase.EXPIRED -> "Informe o novo convite"
    }

    fun detail(): String = when (phase) {
        CompanionPairingPhase.BACKEND_CHECKING -> "Validando a conexão TLS com o ambiente JConnect."
        CompanionPairingPhase.BACKEND_OFFLINE -> "Confira a Internet e tente novamente."
        CompanionPairingPhase.READY_FOR_LOGIN -> "Crie uma conta ou entre. MFA não é exigido neste gate."
        CompanionPairingPhase.READY_FOR_INVITATION -> "Use somente o convite efêmero exibido presencialmente no carro."
        CompanionPairingPhase.CLAIMING -> "Nenhum vínculo existe até o backend validar a solicitação."
        CompanionPairingPhase.AWAITING_CAR_CONFIRMATION -> "O proprietário ainda precisa autorizar este celular na central."
        CompanionPairingPhase.PAIRED -> "O acesso usa a chave individual deste celular e pode ser revogado."
        CompanionPairingPhase.EXPIRED -> "O convite anterior expirou. Use o novo QR Code exibido no carro."
    }

    /**
     * EXPIRED also opens the field, so the user can type the new invitation shown in the car. All
     * other phases keep it closed.
     */
    fun canEnterInvitation(): Boolean =
        phase == CompanionPairingPhase.READY_FOR_INVITATION ||
            phase == CompanionPairingPhase.EXPIRED
}
