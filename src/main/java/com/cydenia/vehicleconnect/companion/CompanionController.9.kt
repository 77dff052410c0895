package com.cydenia.vehicleconnect.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionController(private val scope: CoroutineScope, private val api: CompanionApi, private val secureStore: SecureStore) {
    /** Results of background work are applied only while this still matches the value captured when the work started. */
    private var presentationEpoch: Long = 0
    fun retry() { 
        scope.launch { initialize() }
    }

    fun close() { 
        scope.cancel()
    }

    /** Checks the backend, revalidates the stored account and restores the vehicle or pairing state. */
    private suspend fun initialize() {
        val epoch = presentationEpoch
        val fingerprint = withContext(Dispatchers.IO) { loadFingerprint() }
        // Any exception from the health check counts as offline.
        val online = runCatching { withContext(Dispatchers.IO) { api.health() } }.getOrDefault(false)
        // Any reset of presentationEpoch during the IO calls above makes these results stale, so
        // they are dropped rather than shown.
        if (epoch != this.presentationEpoch) return
        setState(getState().copy(
            backendOnline = online,
            policyFingerprint = fingerprint,
            globalError = if (online) null else "Backend HML indisponível. Verifique a Internet.",
            pairing = CompanionPairingUiState(if (online) CompanionPairingPhase.READY_FOR_LOGIN else CompanionPairingPhase.BACKEND_OFFLINE),
        ))
        if (!online) {
            return
        }
        val session = restoreAccount() ?: return
        val validated = runCatching { withContext(Dispatchers.IO) { api.validate(session) } }.getOrElse {
            // A stored session that fails validation is cleared only if no newer presentation has
            // taken over; either way nothing further is restored.
            if (epoch == presentationEpoch) clearAccount()
            return
        }
        // A failed access lookup does not block sign-in; the state falls back to "FREE" with no
        // trial end.
        val access = runCatching { withContext(Dispatchers.IO) { api.access(validated) } }.getOrNull()
        if (epoch != this.presentationEpoch) return
        // The presentation context is cleared before a different account's data is stored and
        // shown.
        if (getState().account?.accountId != validated.accountId) clearPresentationContext()
        persistAccount(validated)
        setState(getState().copy(
            account = validated,
            pairing = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_INVITATION),
            globalError = null,
            accessState = access?.state ?: "FREE",
            trialEndsAt = access?.trialEndsAt,
        ))
        // A stored vehicle is used only when it belongs to the validated account.
        val vehicleId = secureStore.get("vehicle_id")?.takeIf { secureStore.get("vehicle_account_id") == validated.accountId }
        if (vehicleId != null) connectPresence(vehicleId)
        // A pending invitation is resumed only when no vehicle is connected for this account.
        restoreInvitation()?.takeIf { vehicleId == null }?.let { invitation ->
            setState(getState().copy(pairing = CompanionPairingUiState(CompanionPairingPhase.AWAITING_CAR_CONFIRMATION), invitation = invitation))
            startPairingPoll(invitation)
        }
    }

    private fun authenticate(displayName: String, email: String, password: String, register: Boolean) {
        // && binds tighter than ||, so the display name is required only when registering;
        // passwords of 10 to 128 characters pass.
        if (email.isBlank() || password.length !in 10..128 || register && displayName.isBlank()) {
            setState(getState().copy(globalError = "Preencha nome, e-mail e senha com pelo menos 10 caracteres."))
            return
        }
        val epoch = presentationEpoch
        scope.launch {
            setState(getState().copy(authLoading = true, globalError = null))
            runCatching {
                withContext(Dispatchers.IO) {
                    if (register) api.register(displayName, email, password) else api.login(email, password)
                }
            }.onSuccess { session ->
                if (epoch != presentationEpoch) return@onSuccess
                if (getState().account?.accountId != session.accountId) clearPresentationContext()
                persistAccount(session)
                setState(getState().copy(account = session, authLoading = false, globalError = null, pairing = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_INVITATION)))
                secureStore.get("vehicle_id")?.takeIf { secureStore.get("vehicle_account_id") == session.accountId }?.let(::connectPresence)
            }.onFailure(::showFailure)
        }
    }

    companion object
}
