/*
 * Refreshes presence and the overview sections side by side for one device session. Presence is
 * read on the IO dispatcher and written to vehicle state only if the presentation still matches
 * the epoch, account and vehicle. A failure either clears a revoked presentation or marks the
 * presence section with an error.
 */
package com.cydenia.vehicleconnect.companion

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

internal suspend fun CompanionController.refreshPresenceAndOverview(
    epoch: Long,
    accountId: String,
    vehicleId: String,
    session: CompanionDeviceSession,
) {
    // A supervisor scope keeps one child's failure from cancelling the other, and the call returns
    // only after both finish.
    supervisorScope {
            launch {
                val result = runCatching {
                    withContext(Dispatchers.IO) { api.presence(session) }
                }
                // Drops the result, success or failure, if the account or vehicle changed during
                // the call.
                if (!presentationIsCurrent(epoch, accountId, vehicleId)) return@launch
                result.onSuccess { presence ->
                    updateVehicleState {
                        it.copy(
                            presence = if (presence.state == "online") Presence.ONLINE else Presence.OFFLINE,
                            presenceStatus = SectionLoadState(),
                            lastSyncEpochMillis = presence.lastSeenAt?.toEpochMilli(),
                        )
                    }
                }
                // runCatching also catches cancellation, so it is rethrown here instead of being
                // shown as an error.
                result.exceptionOrNull()?.let { failure ->
                    if (failure is CancellationException) throw failure
                    if (!clearRevokedPresentation(failure)) {
                        updateVehicleState {
                            it.copy(
                                presenceStatus = SectionLoadState(
                                    error = "Consulta da central indisponível",
                                ),
                            )
                        }
                    }
                }
            }
            launch { refreshOverviewSections(session) }
        }
}
