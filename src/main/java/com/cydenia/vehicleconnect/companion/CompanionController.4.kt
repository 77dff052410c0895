package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CompanionController(
    private val scope: CoroutineScope,
    private val client: CompanionApiClient,
    private val deviceStore: CompanionDeviceStore,
    private val emitEvent: (CompanionEvent) -> Unit,
) {
    internal var deviceSession: CompanionDeviceSession? = null
    private var foreground = false

    // Results of requests started under an older epoch are dropped.
    internal var presentationEpoch = 0L
    private var pushSettingsJob: Job? = null
    private var pushRefreshJob: Job? = null
    private var pushRefreshPending = false
    internal val push = CompanionPush(scope, client)

    fun refreshPushToken() {
        // Without notification permission, only the transport is updated and no server refresh
        // runs.
        if (!push.notificationsAllowed) {
            push.updateTransport()
            return
        }
        // The session must stay valid for at least 15 more seconds. For example, if it expires at
        // 12:00:00, refresh only starts before 11:59:45.
        val session = deviceSession?.takeIf {
            Instant.now().isBefore(it.expiresAt.minusSeconds(PUSH_EXPIRY_SKEW_SECONDS))
        }
        if (session == null) return
        // Skip while busy or in the background, and never start a second refresh while one is
        // still active.
        if (state.busy || !foreground) return
        if (pushRefreshJob?.isActive == true) return
        pushRefreshPending = false
        val epoch = presentationEpoch
        pushRefreshJob = scope.launch {
            push.refresh(session) { epoch == presentationEpoch }
        }
    }

    fun loadPushSettings() {
        requestPushSettings()
    }

    fun updatePushSettings(preference: PushPreference, enabled: Boolean) {
        requestPushSettings(changes = preference.changes(enabled))
    }

    private fun requestPushSettings(changes: Map<String, Boolean>? = null) {
        // Only one settings load, save or test runs at a time.
        if (state.pushSettings.loading || state.pushSettings.testing) return
        val session = deviceSession ?: return
        val epoch = presentationEpoch
        val previous = state.pushSettings.preferences
        // A change needs loaded preferences to merge into. Without them, nothing is sent.
        if (changes != null && previous == null) return
        // Patched keys override existing entries in types. Without a patch, the current
        // preferences are shown unchanged while loading.
        val optimistic: PushPreferences? = previous?.let { current ->
            changes?.let { patch -> current.copy(types = current.types + patch) } ?: current
        }
        setState(
            state.copy(
                pushSettings = PushSettingsState(optimistic, loading = true),
            ),
        )
        pushSettingsJob = scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    requestPushSettingsIo(client, session, changes)
                }
            }.onSuccess { preferences ->
                if (epoch == presentationEpoch) {
                    setState(
                        state.copy(
                            pushSettings = PushSettingsState(preferences),
                        ),
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    // runCatching also catches cancellation, so rethrow it. Otherwise a cancelled
                    // job would write an error into the state.
                    throw throwable
                }
                // Skip the update if the epoch changed or clearRevokedPresentation reports it
                // handled the failure.
                if (epoch != presentationEpoch || clearRevokedPresentation(throwable)) return@onFailure
                // Restore the preferences from before the request, which undoes any optimistic
                // change.
                setState(
                    state.copy(
                        pushSettings = PushSettingsState(
                            previous,
                            message = when {
                                changes == null -> "Não foi possível consultar as preferências de avisos."
                                else -> "Não foi possível salvar a preferência. A alteração foi desfeita."
                            },
                        ),
                    ),
                )
            }
        }
    }

    fun testPush() {
        if (!push.notificationsAllowed || state.busy ||
            state.pushSettings.loading || state.pushSettings.testing
        ) {
            return
        }
        val session = deviceSession ?: return
        val epoch = presentationEpoch
        setState(
            state.copy(
                pushSettings = state.pushSettings.copy(
                    testing = true,
                    testMessage = null,
                    message = null,
                ),
            ),
        )
        pushSettingsJob = scope.launch {
            runCatching {
                // The refresh is told to stop once the epoch changes or the controller becomes
                // busy.
                push.refresh(session) { epoch == presentationEpoch && !state.busy }
                if (epoch != presentationEpoch) return@launch
                // If the controller became busy during the refresh, clear testing without sending
                // the test request.
                if (state.busy) {
                    setState(
                        state.copy(
                            pushSettings = state.pushSettings.copy(testing = false),
                        ),
                    )
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    requestPushTestIo(client, session)
                }
            }.onSuccess { result ->
                if (epoch == presentationEpoch) {
                    val serverOff = result == PushTestResult.SERVER_OFF
                    val preferences = state.pushSettings.preferences
                    setState(
                        state.copy(
                            pushSettings = PushSettingsState(
                                preferences = if (serverOff) preferences?.copy(enabled = false) else preferences,
                                testMessage = when (result) {
                                    PushTestResult.QUEUED -> "Aviso de teste solicitado."
                                    PushTestResult.SERVER_OFF -> "O servidor ainda não está enviando avisos"
                                    PushTestResult.UNAVAILABLE -> "Não foi possível solicitar o aviso de teste."
                                }.takeUnless { serverOff && preferences != null },
                            ),
                        ),
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                if (epoch != presentationEpoch || clearRevokedPresentation(throwable)) return@onFailure
                val message = when {
                    // A 429 status gets its own wait message. Every other failure gets the generic
                    // one.
                    throwable is ApiFailure && throwable.status == HTTP_TOO_MANY_REQUESTS ->
                        "Aguarde um minuto"
                    else -> "Não foi possível solicitar o aviso de teste."
                }
                setState(
                    state.copy(
                        pushSettings = state.pushSettings.copy(
                            testing = false,
                            testMessage = message,
                        ),
                    ),
                )
            }
        }
    }

    fun loadMoreNotices() {
        val cursor = state.notices.nextCursor ?: return
        loadNotices(cursor = cursor)
    }

    companion object {
        private const val PUSH_EXPIRY_SKEW_SECONDS = 15L
        private const val HTTP_TOO_MANY_REQUESTS = 429
    }
}
