package com.cydenia.vehicleconnect.companion

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class CompanionController(
    private val scope: CoroutineScope,
    internal val api: CompanionApi,
) {
    private var deviceSession: CompanionDeviceSession? = null
    private var pairingPollJob: Job? = null
    private var presenceJob: Job? = null
    private var pushRefreshPending = false
    internal var presentationEpoch = 0L
    private var activeVehicleId: String? = null
    private var foreground = false
    private var carScreenVisible = false
    private var lastForegroundLease = 0L

    private fun startPairingPoll(invitation: PairingInvitation) {
        // Poll results are dropped once presentationEpoch moves past this value, so results that
        // arrive after the presentation has changed never touch the state.
        val generation = presentationEpoch
        pairingPollJob?.cancel()
        pairingPollJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first status check happens one full interval after
                // polling starts.
                delay(invitation.pollIntervalSeconds.seconds)
                runCatching {
                    withContext(Dispatchers.IO) { api.pairingStatus(invitation.pairingId) }
                }.onSuccess { status ->
                    if (generation != presentationEpoch || getState().pairing.pairingId != invitation.pairingId) {
                        return@launch
                    }
                    when (status.state) {
                        "completed" -> {
                            setState(
                                getState().copy(
                                    pairing = CompanionPairingUiState(CompanionPairingPhase.PAIRED, invitation.pairingId),
                                ),
                            )
                            api.clearActivePairings()
                            // When the status carries no vehicle, the invitation's vehicle is used
                            // instead.
                            connectPresence(status.vehicleId ?: invitation.vehicleId)
                            // The poll cancels its own job, and the loop ends at its next
                            // suspension point.
                            pairingPollJob?.cancel()
                        }
                        "expired", "revoked" -> {
                            setState(
                                getState().copy(
                                    pairing = getState().pairing.copy(
                                        phase = if (status.state == "expired") CompanionPairingPhase.EXPIRED else CompanionPairingPhase.FAILED,
                                        message = if (status.state == "expired") {
                                            "Este convite expirou. Volte ao aparelho Android para criar um novo."
                                        } else {
                                            "Este dispositivo não está mais autorizado."
                                        },
                                    ),
                                ),
                            )
                            pairingPollJob?.cancel()
                        }
                        else -> Unit
                    }
                }.onFailure { error ->
                    if (generation != presentationEpoch || getState().pairing.pairingId != invitation.pairingId) {
                        return@launch
                    }
                    // Every failure keeps the WAITING phase and the loop keeps polling. A 401 only
                    // changes the message.
                    val message = if (error is CompanionApiException && error.statusCode == 401) {
                        "Este dispositivo não está mais autorizado."
                    } else {
                        "Aguardando a confirmação do veículo..."
                    }
                    setState(getState().copy(pairing = getState().pairing.copy(phase = CompanionPairingPhase.WAITING, message = message)))
                }
            }
        }
    }

    internal fun connectPresence(vehicleId: String) {
        // The presentation context is cleared only when switching to a different vehicle.
        // Reconnecting to the same vehicle keeps its data.
        if (activeVehicleId != vehicleId) {
            clearPresentationContext()
            activeVehicleId = vehicleId
        }
        // The old job is cancelled before the foreground check, so a call made in the background
        // stops presence without starting a new loop.
        presenceJob?.cancel()
        if (!foreground) return
        val generation = presentationEpoch
        val accountId = getState().account?.accountId ?: return
        presenceJob = scope.launch {
            while (isActive) {
                val sessionResult = runCatching {
                    withContext(Dispatchers.IO) { api.openSession(vehicleId) }
                }
                // This check runs before both success and failure handling, so a stale result
                // neither stores a session nor reports an error.
                if (!presentationIsCurrent(generation, accountId, vehicleId)) return@launch
                sessionResult.onSuccess { session ->
                    deviceSession = session
                    setState(
                        getState().copy(
                            pairing = CompanionPairingUiState(CompanionPairingPhase.PAIRED),
                            selectedVehicleId = vehicleId,
                        ),
                    )
                    if (pushRefreshPending) refreshPushToken()
                    // This suspends until pollLoop returns. The outer loop then waits 30 seconds
                    // and opens a fresh session.
                    supervisorScope { pollLoop(generation, accountId, vehicleId, session) }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // For failures other than revocation, the last data stays visible and only the
                    // overview is marked as failed.
                    if (!clearRevokedPresentation(error)) {
                        deviceSession = null
                        updateVehicleState {
                            it.copy(
                                overview = SectionLoadState(error = "Consulta da central indisponível"),
                            )
                        }
                        setState(
                            getState().copy(
                                sessionNotice = "Conexão com o JConnect indisponível. Últimos dados preservados.",
                            ),
                        )
                    }
                }
                delay(30_000L)
            }
        }
    }

    internal suspend fun refreshOverviewSections(session: CompanionDeviceSession) {
        supervisorScope {
            // Nothing is refreshed while in the background, or when the session belongs to a
            // different vehicle than the active one.
            if (!foreground || activeVehicleId != session.vehicleId) return@supervisorScope
            // Renew the foreground lease at most every 25 seconds while a running Carlinko session is on screen.
            val renewRemoteAccess = carScreenVisible && getState().carlinko?.isRunning() == true &&
                System.currentTimeMillis() - lastForegroundLease >= 25_000L
            // The timestamp is set before the command is sent. For example, with a lease at 0 s, a
            // refresh at 20 s sends "refresh" and one at 26 s sends "foreground_on".
            if (renewRemoteAccess) lastForegroundLease = System.currentTimeMillis()
            carlinko(
                CarlinkoCommand(if (renewRemoteAccess) "foreground_on" else "refresh"),
            )
            updateVehicleState {
                it.copy(
                    vehicle = SectionLoadState(loading = true),
                    battery = SectionLoadState(loading = true),
                )
            }
            // supervisorScope waits for both loads to finish, and a failure in one does not cancel
            // the other.
            launch { refreshVehicle(session) }
            launch { refreshBattery(session) }
        }
    }

    private suspend fun refreshActivitySections(session: CompanionDeviceSession) = supervisorScope {
        updateVehicleState { it.copy(trips = SectionLoadState(loading = true), obd = SectionLoadState(loading = true)) }
        launch { refreshTrips(session) }
        launch { refreshObd(session) }
    }

    private suspend fun refreshAccountSections(session: CompanionDeviceSession) = supervisorScope {
        updateVehicleState { it.copy(devices = SectionLoadState(loading = true), capabilities = SectionLoadState(loading = true)) }
        launch { refreshDevices(session) }
        launch { refreshCapabilities(session) }
    }

    internal suspend fun refreshDevices(session: CompanionDeviceSession) {
        // The loading flag is set here as well, so a direct call outside refreshAccountSections
        // also shows loading.
        updateVehicleState { it.copy(devices = SectionLoadState(loading = true)) }
        loadSection(
            request = { api.devices(session) },
            success = { state, value -> state.copy(deviceList = value, devices = SectionLoadState()) },
            failure = { state, message -> state.copy(devices = SectionLoadState(error = message)) },
        )
    }

    companion object

}
