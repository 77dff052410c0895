/*
 * Polls an invitation's pairing status on the IO dispatcher every 1.5 seconds and updates the
 * controller's state and secure store from each result. When pairing completes, it stores the
 * vehicle and account ids, clears the pending invitation, marks the pairing as paired and connects
 * presence. When the invitation expires, it clears the invitation and shows an error.
 */
package com.cydenia.vehicleconnect.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Polls the invitation until it is confirmed or expires; a newer presentation epoch stops the poll. */
internal suspend fun CompanionController.pollPairing(
    caller: CoroutineScope,
    epoch: Long,
    invitation: PairingInvitation,
) {
    // The loop stops when the caller's scope is cancelled, even while the invitation is still
    // pending.
    while (caller.isActive) {
        delay(1_500)
        val status = runCatching {
            withContext(Dispatchers.IO) { api.pairingStatus(invitation.pairingId) }
        }
        // This check runs after the request returns, so a result from a stale poll never touches
        // the state or the store.
        if (epoch != presentationEpoch) return
        // Failures and statuses other than completed or expired keep the loop polling.
        status.fold(
            onSuccess = { result ->
                when (result.status) {
                    "completed" -> {
                        secureStore.put(CompanionController.KEY_VEHICLE_ID, invitation.vehicleId)
                        // The account id is stored only when an account is signed in.
                        state.account?.accountId?.let { secureStore.put(CompanionController.KEY_VEHICLE_ACCOUNT_ID, it) }
                        secureStore.remove(CompanionController.KEY_PENDING_INVITATION)
                        setState(state.copy(
                            pairingState = CompanionPairingUiState(CompanionPairingPhase.PAIRED),
                            error = null,
                        ))
                        connectPresence(invitation.vehicleId)
                        return
                    }
                    "expired" -> {
                        secureStore.remove(CompanionController.KEY_PENDING_INVITATION)
                        setState(state.copy(
                            pairingState = CompanionPairingUiState(CompanionPairingPhase.EXPIRED),
                            error = "O convite expirou. Gere outro na central.",
                        ))
                        return
                    }
                }
            },
            onFailure = { setState(state.copy(error = friendlyMessage(it))) },
        )
    }
}
