package com.cydenia.vehicleconnect.companion

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionController(
    private val app: Context,
    private val scope: CoroutineScope,
) {
    private var foreground = false
    private var replacingConnection = false
    private var presentationEpoch = 0L
    private var locationChanging = false

    private val carlinkoGuard = CarlinkoLoadGuard(SystemClock::elapsedRealtime)

    private var deviceSession: CompanionDeviceSession? = null

    private var carlinkoJob: Job? = null
    private var cloudControlJob: Job? = null
    private var locationJob: Job? = null
    private var noticesJob: Job? = null

    private var cloudControlRequestId: String? = null
    private var lastForegroundLease = 0L
    private var carScreenVisible = false

    companion object

    // Handles a CarLinko command: updates the screen state, starts a guarded background load and applies its result.
    fun carlinko(command: CarlinkoCommand) {
        // Visibility commands only record the flag; a lease renewal is sent only while in the
        // foreground with a running, idle CarLinko, and these commands never need a paired
        // session.
        if (command.action in setOf("screen_visible", "screen_hidden")) {
            carScreenVisible = command.action == "screen_visible"
            if (foreground && state.carlinko?.isRunning() == true && !state.carlinkoBusy) {
                lastForegroundLease = System.currentTimeMillis()
                carlinko(CarlinkoCommand(if (carScreenVisible) "foreground_on" else "foreground_off"))
            }
            return
        }
        val session = deviceSession ?: run {
            state = state.copy(message = "Pareie este celular com o veículo primeiro.")
            return
        }
        val accountId = state.account?.accountId ?: return
        val capturedEpoch = presentationEpoch
        val ambient = command.action in setOf("refresh", "foreground_on")
        val leaseRenewal = ambient || command.action == "foreground_off"
        if (command.action == "refresh" && !foreground) return
        // While a connect, select or disconnect is pending, every later command except visibility
        // changes is ignored.
        if (replacingConnection) return
        if (locationChanging && command.action in setOf("connect", "select", "disconnect")) return
        // A null ticket from the guard drops the command with no state change; the same ticket
        // must pass finish before the result is applied.
        val ticket = carlinkoGuard.begin(ambient) ?: return
        carlinkoJob?.cancel()
        // Changing the connection clears notices, location, widget data and cloud-control history
        // so data from the previous connection is not shown under the new one.
        if (command.action in setOf("connect", "select", "disconnect")) {
            replacingConnection = true
            locationJob?.cancel()
            noticesJob?.cancel()
            state = state.copy(
                rateLimit = null,
                noticeState = SectionLoadState(),
                notices = NoticePage(),
                locationState = SectionLoadState(),
            )
            WidgetUpdates.publish(app, null)
            cloudControlRequestId = null
            cloudControlJob?.cancel()
            state = state.copy(
                cloudControlBusy = false,
                controlRetry = null,
                cloudControlError = null,
                cloudCommandHistory = emptyList(),
            )
            state = state.copy(
                carlinko = state.carlinko?.copy(
                    controlError = null, controlRateLimit = null, recentControls = emptyList(),
                    controls = CloudControlState(),
                ),
            )
        }
        // Lease renewals show no busy state unless nothing has been loaded yet.
        state = state.copy(carlinkoBusy = !leaseRenewal || state.carlinko == null, message = null)
        carlinkoJob = scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { carlinkoResult(session, command) }
            }
            // The result is dropped unless the epoch, account and vehicle captured at launch still
            // match and the guard still accepts this ticket, so a superseded or stale load never
            // overwrites newer state.
            if (
                !presentationIsCurrent(capturedEpoch, accountId, session.vehicleId) ||
                !carlinkoGuard.finish(ticket)
            ) return@launch
            if (command.action in setOf("connect", "select", "disconnect")) replacingConnection = false
            result.onSuccess { (updatedSession, fetched) ->
                deviceSession = updatedSession
                // Other actions keep an existing control receipt that is newer than the fetched
                // one.
                val updated = if (command.action in setOf("connect", "select", "disconnect")) {
                    fetched
                } else {
                    fetched.copy(
                        controls = preserveNewerReceipt(fetched.controls, state.carlinko?.controls?.last),
                    )
                }
                state = state.copy(
                    carlinko = updated,
                    carlinkoBusy = false,
                    cloudCommandHistory = updated.controls.last?.let { withReceipt(state.cloudCommandHistory, it) }
                        ?: state.cloudCommandHistory,
                )
                WidgetUpdates.publish(app, updated, state.vehicleState.presentation.displayName)
            }
            result.onFailure { error ->
                if (error is CancellationException) throw error
                if (!clearRevokedPresentation(error)) state = state.copy(
                    carlinkoBusy = false,
                    message = when (command.action) {
                        "validation_start", "validation_end" -> controlError((error as? ApiFailure)?.code)
                        "pause", "start", "enable_sync" ->
                            "Não foi possível confirmar a alteração da sincronização. Atualize a conexão."
                        "select" -> "Não foi possível selecionar o veículo. Tente novamente."
                        "connect" -> "Não foi possível conectar a conta. Confira a conexão antes de tentar novamente."
                        "disconnect" -> "Não foi possível desconectar. Confira a conexão e tente novamente."
                        else -> "Não foi possível consultar os dados CarLinko. Últimos dados preservados."
                    },
                )
            }
        }
    }

}
