package com.cydenia.vehicleconnect.companion

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionController(
    private val scope: CoroutineScope,
) {
    // Bumped whenever the presentation is reset, so stale command-history results are dropped.
    private var presentationEpoch = 0L
    var foreground = false
        private set
    private var deviceSession: CompanionDeviceSession? = null

    private var commandHistoryJob: Job? = null

    fun revokeDevice(deviceId: String) {
        // Unlike the other loaders, a missing session here is reported to the user.
        val session = deviceSession ?: run {
            state = state.copy(errorMessage = "A sessão do veículo precisa ser renovada.")
            return
        }
        // The current device goes through revokeThisDevice rather than the remote call.
        if (deviceId == session.deviceId) {
            revokeThisDevice()
            return
        }
        scope.launch {
            state = state.copy(
                isLoading = true,
                errorMessage = null,
            )
            runCatching {
                withContext(Dispatchers.IO) {
                    revokeDeviceRemotely(session, deviceId)
                }
            }.onSuccess {
                state = state.copy(
                    isLoading = false,
                )
                refreshDevices(session)
            }.onFailure { throwable ->
                showFailure(throwable)
            }
        }
    }

    fun loadMoreHistory() {
        val session = deviceSession ?: return
        // A null cursor means there are no more history pages.
        val cursor = state.vehicleState.historyNextCursor ?: return
        // Skip while a page load is in flight, so the same cursor is not fetched twice.
        if (state.vehicleState.historyStatus.loading) {
            return
        }
        scope.launch {
            updateVehicleState { current ->
                current.copy(historyStatus = SectionLoadState(loading = true))
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    fetchHistoryPage(session, cursor)
                }
            }.onSuccess { page ->
                updateVehicleState { current ->
                    current.copy(
                        history = mergeHistoryItems(current.history, page.items),
                        historyNextCursor = page.nextCursor,
                        historyStatus = SectionLoadState(),
                    )
                }
            }.onFailure { throwable ->
                updateVehicleState { current ->
                    current.copy(historyStatus = SectionLoadState(errorMessage = friendlyMessage(throwable)))
                }
            }
        }
    }

    fun refreshOverview() {
        if (!foreground) {
            return
        }
        val session = deviceSession ?: return
        scope.launch {
            refreshOverviewSections(session)
        }
    }

    fun loadActivityData() {
        val session = deviceSession
        if (session != null) {
            scope.launch {
                refreshActivitySections(session)
            }
        }
        loadNotices()
        loadCommandHistory()
    }

    fun loadMoreCommands() {
        val cursor = state.commandHistory.nextCursor ?: return
        loadCommandHistory(cursor)
    }

    private fun loadCommandHistory(cursor: String? = null) {
        val session = deviceSession ?: return
        // Only one command-history request runs at a time; a call while one is active is ignored,
        // including loadMoreCommands.
        if (commandHistoryJob?.isActive == true) {
            return
        }
        // Capture the epoch before launching, so a result arriving after a presentation reset is
        // discarded instead of overwriting the new state.
        val epoch = presentationEpoch
        state = state.copy(commandHistoryStatus = SectionLoadState(loading = true))
        commandHistoryJob = scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    fetchCommandHistory(session, cursor)
                }
            }.onSuccess { page ->
                if (epoch == presentationEpoch) {
                    state = state.copy(
                        commandHistory = if (cursor == null) {
                            page
                        } else {
                            state.commandHistory.append(page)
                        },
                        commandHistoryStatus = SectionLoadState(),
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                // The error message is shown only when clearRevokedPresentation returns false for
                // this failure.
                if (epoch == presentationEpoch && !clearRevokedPresentation(throwable)) {
                    state = state.copy(
                        commandHistoryStatus = SectionLoadState(
                            errorMessage = "Não foi possível consultar os comandos.",
                        ),
                    )
                }
            }
        }
    }

    companion object
}
