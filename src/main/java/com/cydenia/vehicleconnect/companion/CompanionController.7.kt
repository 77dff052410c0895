package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Used here, declared in other parts:
//   fun setState(model: CompanionUiModel)
//   fun getState(): CompanionUiModel
//   fun carlinko(command: CarlinkoCommand)
//   private fun sendCloudControlCurrent(epoch: Long, accountId: String, session: CompanionDeviceSession, intent: CloudControlIntent): Boolean
//   fun clearRevokedPresentation(error: Throwable): Boolean
internal class CompanionController(
    private val scope: CoroutineScope,
) {
    private var foreground = true
    private var deviceSession: CompanionDeviceSession? = null
    private var cloudControlJob: Job? = null
    private var cloudControlRequestId: String? = null
    private var presentationEpoch = 0L

    companion object

    fun sendCloudControl(intent: CloudControlIntent) {
        // A second command is refused while a cloud control is in flight or the last receipt is
        // still sending.
        if (getState().cloudControlBusy || getState().carlinko?.controls?.last?.sending == true) return
        val session = deviceSession ?: return
        val account = getState().account ?: return
        val accountId = account.accountId ?: return
        // Captured before any suspension so every later sendCloudControlCurrent check can tell
        // whether this request has been superseded.
        val epoch = presentationEpoch
        val connection = getState().carlinko
        if (connection == null || !canConfirm(connection, intent, getState().carlinkoBusy, Instant.now())) {
            setState(getState().copy(controlError = controlError("controls_disabled")))
            return
        }
        cloudControlRequestId = intent.requestId
        cloudControlJob?.cancel()
        // An accepted receipt about to be replaced is moved into the history as unconfirmed before
        // the new command starts.
        val promotedReceipt =
            getState().carlinko?.controls?.last
                ?.takeIf { it.status == "accepted" }
                ?.let { withoutConfirmation(it, Instant.now()) }
        val optimisticHistory =
            if (promotedReceipt != null) {
                withReceipt(getState().cloudCommandHistory, promotedReceipt) ?: getState().cloudCommandHistory
            } else {
                getState().cloudCommandHistory
            }
        setState(
            getState().copy(
                cloudControlBusy = true,
                controlError = null,
                controlRequestId = null,
                cloudCommandHistory = optimisticHistory,
            ),
        )
        cloudControlJob =
            scope.launch {
                var activeSession = session
                var latest: CloudControlReceipt? = null
                try {
                    try {
                        activeSession =
                            withContext(Dispatchers.IO) {
                                activeSession(session)
                            }
                        try {
                            latest =
                                withContext(Dispatchers.IO) {
                                    sendRequest(activeSession, intent)
                                }
                        } catch (error: ApiFailure) {
                            if (error.code == "insufficient_scope") {
                                activeSession =
                                    withContext(Dispatchers.IO) {
                                        retryWithScope(session)
                                    }
                                latest =
                                    withContext(Dispatchers.IO) {
                                        sendRequest(activeSession, intent)
                                    }
                            } else if (error.status in 400..499) {
                                throw error
                            }
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                        }
                        // A superseded request returns without touching state, so deviceSession is
                        // only replaced by the current request.
                        if (!sendCloudControlCurrent(epoch, accountId, session, intent)) return@launch
                        deviceSession = activeSession
                        // A receipt carrying another request's id is dropped and never presented.
                        latest = latest?.takeIf { it.requestId == intent.requestId }
                        latest?.let { present(intent, it) }
                        // Poll until the receipt is no longer pending or the attempts run out.
                        repeat(22) { attempt ->
                            if (latest != null && !latest.pending) return@repeat
                            delay(3_000L)
                            // Checked again after the delay and after the request, since both
                            // suspend and a newer request may have started meanwhile.
                            if (!sendCloudControlCurrent(epoch, accountId, session, intent)) return@launch
                            val result =
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        sendRequest(activeSession, intent)
                                    }
                                }
                            if (!sendCloudControlCurrent(epoch, accountId, session, intent)) return@launch
                            result
                                .onSuccess {
                                    if (it.requestId == intent.requestId) {
                                        latest = it
                                        present(intent, it)
                                    }
                                }.onFailure { failure ->
                                    if (failure is CancellationException) throw failure
                                    // Only revoked access ends polling. Any other poll failure is
                                    // ignored and the next attempt retries.
                                    if (
                                        (failure as? ApiFailure)?.status == 401 ||
                                        (failure as? ApiFailure)?.code == "owner_required"
                                    ) {
                                        throw failure
                                    }
                                }
                        }
                        // Polling ran out without a final status.
                        if (latest == null || latest.pending) {
                            // A sent or accepted receipt is kept in the history as unconfirmed.
                            val finalUnknown =
                                latest
                                    ?.takeIf { it.status in setOf("sent", "accepted") }
                                    ?.let { withoutConfirmation(it, Instant.now()) }
                            setState(
                                getState().copy(
                                    controlError = if (finalUnknown == null) "Resultado não confirmado. Confira o carro antes de tentar novamente." else null,
                                    controlRequestId = intent.requestId,
                                    cloudCommandHistory =
                                        finalUnknown?.let {
                                            withReceipt(getState().cloudCommandHistory, it) ?: getState().cloudCommandHistory
                                        } ?: getState().cloudCommandHistory,
                                ),
                            )
                        }
                        // The refresh is skipped in the background.
                        if (foreground) carlinko(CarlinkoCommand(type = "refresh"))
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        // A stale request must not overwrite the newer request's error.
                        if (!sendCloudControlCurrent(epoch, accountId, session, intent)) return@launch
                        if (error is ApiFailure && (error.status == 401 || error.code == "owner_required")) {
                            clearRevokedPresentation(error)
                        } else {
                            setState(
                                getState().copy(
                                    controlError =
                                        if (error is ApiFailure) {
                                            controlError(error.code)
                                        } else {
                                            "Resultado não confirmado. Confira o carro antes de tentar novamente."
                                        },
                                ),
                            )
                        }
                    }
                } finally {
                    // This also runs on cancellation. The busy flag is cleared only by the current
                    // request, because a superseded one would reset the newer job's flag.
                    if (sendCloudControlCurrent(epoch, accountId, session, intent)) {
                        setState(getState().copy(cloudControlBusy = false))
                    }
                }
            }
    }

    private fun present(
        intent: CloudControlIntent,
        receipt: CloudControlReceipt,
    ) {
        // Nothing is shown without a connection or for a mismatched request id. Busy then follows
        // whichever receipt preserveNewerReceipt leaves as last.
        val connection = getState().carlinko ?: return
        if (receipt.requestId != intent.requestId) return
        val controls =
            connection.controls.copy(
                last = receipt,
            ).preserveNewerReceipt(
                connection.controls.last,
            )
        setState(
            getState().copy(
                carlinko = connection.copy(controls = controls),
                cloudControlBusy = controls.last?.sending == true,
                cloudCommandHistory = withReceipt(getState().cloudCommandHistory, receipt),
            ),
        )
    }
}
