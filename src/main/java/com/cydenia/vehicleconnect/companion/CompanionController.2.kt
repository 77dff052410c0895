package com.cydenia.vehicleconnect.companion

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Flows that claim a pairing invitation, start a trial, rename the vehicle presentation and
// revoke this device. They use these members of the class, declared elsewhere:
// val state: CompanionUiModel
// fun setState(model: CompanionUiModel)
// fun refreshPushToken()
// private fun startPairingPoll(invitation: PairingInvitation)
// suspend fun <T> loadSection(request: () -> T, success: VehicleState.(T) -> VehicleState, failure: VehicleState.(String) -> VehicleState)
// fun updateVehicleState(transform: VehicleState.() -> VehicleState)
// private fun persistInvitation(invitation: PairingInvitation)
// private fun clearPresentationContext()
// private fun showFailure(error: Throwable)
class CompanionController(
    private val scope: CoroutineScope,
    private val api: CompanionApi,
    private val secureStore: SecureStore,
    private val app: Context,
    private val push: CompanionPush,
) {
    
    private var deviceSession: CompanionDeviceSession? = null
    
    private var pairingPollJob: kotlinx.coroutines.Job? = null

    private var commandPollJob: kotlinx.coroutines.Job? = null

    private var presenceJob: kotlinx.coroutines.Job? = null

    /**
     * Captured by launched work so that a response arriving after the paired
     * vehicle context changed is not applied.
     */
    private var presentationEpoch: Long = 0


    fun claim(rawInvitation: String) {
        val account = state.account ?: run {
            setState(state.copy(error = "Entre na sua conta antes de parear."))
            return
        }
        val invitationResult = runCatching { PairingInvitation.parse(rawInvitation) }
        invitationResult.onFailure {
            setState(state.copy(error = it.message ?: "Convite inválido."))
            return
        }
        val invitation = invitationResult.getOrThrow()
        // The session and previous vehicle id are read before the context is cleared so the old
        // push registration can still be removed.
        val previousSession = deviceSession
        val previousVehicleId = push.detach()
        clearPresentationContext()
        // Captured after clearPresentationContext, so this work compares against the epoch current
        // for this claim.
        val requestEpoch = presentationEpoch
        scope.launch {
            setState(
                state.copy(
                    pairing = CompanionPairingUiState(CompanionPairingPhase.CLAIMING),
                    invitation = invitation,
                    busy = true,
                    error = null,
                )
            )
            push.remove(previousVehicleId, previousSession)
            // push.remove suspends, so a newer claim or revoke may have cleared the context
            // meanwhile; this stops a stale claim from being sent.
            if (requestEpoch != presentationEpoch) return@launch

            val result = runCatching {
                withContext(Dispatchers.IO) { api.claimPairing(invitation, account) }
            }
            result
                .onSuccess { claim ->
                    if (requestEpoch != presentationEpoch) return@onSuccess
                    // The invitation is stored only after a successful, still-current claim.
                    persistInvitation(invitation)
                    setState(
                        state.copy(
                            pairing = CompanionPairingUiState(
                                phase = CompanionPairingPhase.AWAITING_CAR_CONFIRMATION,
                                expiresAt = claim.expiresAt.toEpochMilli(),
                            ),
                            busy = false,
                        ),
                    )
                    startPairingPoll(invitation)
                }
                .onFailure { showFailure(it) }
        }
    }

    fun startTrial() {
        val account = state.account ?: return
        scope.launch {
            setState(state.copy(busy = true, error = null))
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    when (val outcome = api.startTrial(account)) {
                        is StartTrialOutcome.Started -> outcome.subscription
                        // A trial that was already used is not an error; the current subscription
                        // is fetched so plan and state are still shown.
                        StartTrialOutcome.AlreadyUsed -> api.getSubscription(account).subscription
                    }
                }
            }
            result
                .onSuccess { subscription ->
                    setState(
                        state.copy(
                            account = state.account?.copy(plan = subscription.plan),
                            busy = false,
                            subscriptionState = subscription.state,
                            trialEndsAt = subscription.trialEndsAt,
                        )
                    )
                }
                .onFailure { showFailure(it) }
        }
    }

    fun updateVehiclePresentation(displayName: String) {
        val session = deviceSession ?: return
        val normalized = displayName.trim()
        // Names that are empty after trimming are ignored without a request.
        if (normalized.isEmpty()) return
        scope.launch {
            updateVehicleState { copy(presentationLoad = SectionLoadState(true)) }
            loadSection(
                request = { api.updatePresentation(session, normalized) },
                success = { value ->
                    if (value.displayName != this.presentation.displayName) {
                        WidgetUpdates.rename(app, value.displayName)
                    }
                    copy(
                        presentation = value,
                        presentationLoad = SectionLoadState(),
                    )
                },
                failure = { message ->
                    copy(presentationLoad = SectionLoadState(error = message))
                },
            )
        }
    }

    fun revokeThisDevice() {
        val account = state.account ?: return
        // The stored vehicle id is used only when it belongs to the signed-in account; otherwise
        // no active link is reported.
        val vehicleId = secureStore.get("vehicle_id")
            ?.takeIf { secureStore.get("vehicle_account_id") == account.accountId }
            ?: run {
                setState(state.copy(error = "Nenhum vínculo ativo foi encontrado neste celular."))
                return
            }
        scope.launch {
            setState(state.copy(busy = true, error = null))
            val previousVehicleId = push.detach()
            val outcome = runCatching {
                withContext(Dispatchers.IO) { api.revokePairing(vehicleId, previousVehicleId) }
            }
            outcome
                .onSuccess { notice ->
                    clearPresentationContext()
                    deviceSession = null
                    presenceJob?.cancel()
                    pairingPollJob?.cancel()
                    commandPollJob?.cancel()
                    secureStore.remove("vehicle_id")
                    secureStore.remove("vehicle_account_id")
                    // Removing the pending invitation along with the vehicle keys keeps a revoked
                    // device from resuming an earlier pairing.
                    secureStore.remove("pending_invitation")
                    setState(
                        state.copy(
                            pairing = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_INVITATION),
                            vehicle = VehicleState(),
                            invitation = null,
                            notice = notice,
                            busy = false,
                            error = null,
                        )
                    )
                }
                .onFailure {
                    // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                    // being shown as a revoke error.
                    if (it is CancellationException) throw it
                    showFailure(it)
                    // Push was detached before the request, so the token is refreshed when the
                    // revoke fails.
                    refreshPushToken()
                }
        }
    }

    companion object

}
