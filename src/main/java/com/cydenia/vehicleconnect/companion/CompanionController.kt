/*
 * Holds the companion app's UI model and runs the remote flows behind it: account login and
 * restore, invitation pairing, presence polling for a paired vehicle, section loads, CarLinko
 * commands, cloud controls, push settings and schedules. Each action reads presentationEpoch,
 * launches on a main-thread supervisor scope, moves blocking calls to Dispatchers.IO, and
 * publishes through setState only while that epoch (and often the account and vehicle) still
 * match. clearPresentationContext is the shared reset: it bumps the epoch, cancels the tracked
 * jobs and empties vehicle-scoped state, so late replies from the old context are dropped. The
 * account, the paired vehicle ids and a pending invitation are kept in the secure store and read
 * back by initialize.
 */
package com.cydenia.vehicleconnect.companion

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Companion-pairing state holder. It loads sections into the vehicle state,
// persists and restores the account session and pending invitation, tears down
// the presentation when the account or access is lost, and turns failures into
// user-facing messages.
class CompanionController(context: Context) {
  /**
   * The application context is kept instead of the given one, so the controller does not hold on
   * to the screen that created it.
   */
  internal val app = context.applicationContext
  /**
   * SupervisorJob keeps one failed child from cancelling its siblings. Dispatchers.Main.immediate
   * runs launched blocks on the main thread, so state writes happen there and network work is
   * moved off with withContext(Dispatchers.IO). close cancels this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal val api = CompanionApi()
  internal val secureStore = SecureStore(app)
  internal val push = app.companionPush
  /**
   * Written only by setForeground. connectPresence, refreshOverview, refreshPushToken and the
   * CarLinko refresh command return early while it is false.
   */
  private var foreground = false

  /**
   * The presence loop from connectPresence; cancelled on going to background, on a vehicle change
   * and by clearPresentationContext.
   */
  private var presenceJob: Job? = null

  /**
   * Shared by requestPushSettings and testPush, which both refuse to start while
   * pushSettings.loading or pushSettings.testing is set; clearPresentationContext cancels it.
   */
  private var pushSettingsJob: Job? = null


  /**
   * The agent ping poll from sendAgentPing. clearPresentationContext does not cancel it; logout,
   * revokeThisDevice and a new ping do, and the epoch checks inside the loop stop it from
   * publishing after a reset.
   */
  private var commandPollJob: Job? = null
  /**
   * Set by the screen_visible and screen_hidden commands; chooses between foreground_on and
   * foreground_off when a lease command is sent.
   */
  private var carScreenVisible = false
  private var carlinkoJob: Job? = null
  /**
   * The vehicle that presentationIsCurrent compares against. connectPresence sets it, and
   * clearPresentationContext sets it back to null.
   */
  private var activeVehicleId: String? = null

  /**
   * True while a connect, select or disconnect CarLinko command runs. Notices, location requests
   * and further CarLinko commands are refused meanwhile; it is reset when that command finishes
   * while still current, or by clearPresentationContext.
   */
  private var replacingConnection = false
  /**
   * Set while a consent change from changeLocation is running; it blocks further location requests
   * and the connect, select and disconnect commands, and clearPresentationContext resets it.
   */
  internal var locationChanging = false
  private var locationJob: Job? = null
  /**
   * Long-running work compares this epoch, through presentationIsCurrent,
   * before publishing its results.
   */
  internal var presentationEpoch = 0L
  /**
   * cloudControlRequestId names the one cloud-control request allowed to publish. A newer request,
   * a connection change or clearPresentationContext replaces or clears it, which makes
   * cloudControlRequestIsCurrent false for the running job.
   */
  private var cloudControlJob: Job? = null
  private var cloudControlRequestId: String? = null
  /** Keys used with the secure store. */
  companion object {
    const val KEY_ACCOUNT = "account_session"
    const val KEY_PENDING_INVITATION = "pending_invitation"
    const val KEY_VEHICLE_ACCOUNT_ID = "vehicle_account_id"
    const val KEY_VEHICLE_ID = "vehicle_id"
    /**
     * refreshPushToken needs a device session with more than this many seconds left before
     * expiresAt; a session with 14 seconds left is treated as expired.
     */
    private const val PUSH_EXPIRY_SKEW_SECONDS = 15L
    /**
     * HTTP status 429 (Too Many Requests); testPush shows a wait message for it.
     */
    private const val HTTP_TOO_MANY_REQUESTS = 429
  }
  /**
   * The current vehicle session. The presence loop, CarLinko results, cloud controls and schedule
   * requests write it; resets set it to null, and most actions return early while it is null.
   */
  internal var deviceSession: CompanionDeviceSession? = null
  private var noticesJob: Job? = null
  private var pushRefreshJob: Job? = null
  private var pairingPollJob: Job? = null
  private var commandHistoryJob: Job? = null
  /**
   * Wall-clock millis of the last lease command sent from the screen-visibility path or
   * refreshOverviewSections; 0 makes the next 25-second check pass at once.
   */
  private var lastForegroundLease = 0L
  /**
   * Starts true so the first presence session calls refreshPushToken. setForeground(true) and
   * clearPresentationContext set it back to true, and it becomes false only when a refresh job is
   * launched.
   */
  private var pushRefreshPending = true
  /**
   * begin(ambient) returns a ticket or null to refuse a command, finish(ticket) decides whether a
   * finished load may publish, and cancelRefresh and reset are used on background and on reset.
   */
  private val carlinkoGuard = CarlinkoLoadGuard()

  /**
   * Compose state: reading state in a composable subscribes it, and each setState replaces the
   * whole model, so changes are built with state.copy from the latest value.
   */
  private val stateHolder = mutableStateOf(CompanionUiModel())
  val state: CompanionUiModel
      get() = stateHolder.value
  internal fun setState(value: CompanionUiModel) {
      stateHolder.value = value
  }

  /** Serializes refreshes of the device session used by schedule requests. */
  private val scheduleSessionLock = Mutex()
  /**
   * Runs schedule requests with the current vehicle's device session and drops
   * their results once the account or vehicle is no longer current.
   */
  internal val schedules = ScheduleApi { method, resource, body ->
    val epoch = presentationEpoch; val accountId = state.account?.accountId
    // Epoch, account and session are read before any suspension. presentationIsCurrent is checked
    // after taking the lock, after a possible session refresh and after the response; a mismatch
    // throws CancellationException so the caller gets a cancellation instead of a stale result.
    val session = deviceSession
    // Without an account, a device session and the PAIRED phase the request fails with a 401
    // ApiFailure and no network call.
    if (accountId == null || session == null || state.pairingState.phase !=
      CompanionPairingPhase.PAIRED) throw ApiFailure(
      401, "device_session_unavailable", "Sessão do veículo indisponível."
    )
    val active = scheduleSessionLock.withLock {
      if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
        throw kotlinx.coroutines.CancellationException()
      val cached = deviceSession
      // A cached session is reused only for the same vehicle and with more than 15 seconds left;
      // one expiring in 10 seconds is replaced by establishSessionForSchedule. deviceSession is
      // re-read inside the lock, so requests that waited on the mutex reuse the session the first
      // one just refreshed.
      val reusable = cached?.takeIf {
        it.vehicleId == session.vehicleId &&
          Instant.now().isBefore(it.expiresAt.minusSeconds(15))
      }
      val value = reusable ?: withContext(Dispatchers.IO) {
        establishSessionForSchedule(session)
      }
      if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
        throw kotlinx.coroutines.CancellationException()
      // The refreshed session becomes the shared deviceSession, so the other flows use it too.
      deviceSession = value
      value
    }
    if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
      throw kotlinx.coroutines.CancellationException()
    withContext(Dispatchers.IO) {
      scheduleResponse(method, resource, body, active)
    }.also {
      if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
        throw kotlinx.coroutines.CancellationException()
    }
  }

  /**
   * initialize starts as soon as the controller is constructed; retry runs it again.
   */
  init {
    scope.launch {
      initialize()
    }
  }

  /**
   * Repeated calls with the same value do nothing. Going to the foreground marks the push token
   * for refresh and restarts presence for the active vehicle, whose loop calls refreshPushToken
   * after its first session. Going to the background sends foreground_off while a running CarLinko
   * is on screen, stops presence, and cancels the CarLinko job only when
   * carlinkoGuard.cancelRefresh returns true.
   */
  fun setForeground(value: Boolean) {
    if (foreground == value) return
    foreground = value
    if (value) {
      pushRefreshPending = true; activeVehicleId?.let(::connectPresence)
      return
    }
    if (carScreenVisible && state.carlinko?.isRunning() == true)
      carlinko(CarlinkoCommand("foreground_off"))
    presenceJob?.cancel()
    if (carlinkoGuard.cancelRefresh()) {
      carlinkoJob?.cancel(); setState(
        state.copy(carlinkoBusy = false)
      )
    }
  }
  fun register(displayName: String, email: String, password: String) {
    authenticate(displayName, email, password, register = true)
  }

  fun login(email: String, password: String) {
    // An empty display name is passed; authenticate checks the name only when register is true.
    authenticate("", email, password, register = false)
  }

  /**
   * The push vehicle and device session are read before clearPresentationContext nulls
   * deviceSession, so push.remove can still use them. The stored account is removed at once, and a
   * failed server logout is swallowed by runCatching, so the local sign-out completes either way.
   */
  fun logout() {
    val account = state.account
    val session = deviceSession
    val pushVehicle = push.detach()
    secureStore.remove(KEY_ACCOUNT)
    // A navegação sai do contexto do carro antes da rede.
    clearPresentationContext()
    scope.launch {
      setState(
        state.copy(
          busy = true,
          error = null
        )
      )
      push.remove(pushVehicle, session)
      if (account != null) {
        runCatching { withContext(Dispatchers.IO) { logoutAccount(account) } }
      }
      // clearAccount also removes the pending invitation, cancels the pairing poll and bumps the
      // epoch once more.
      clearAccount()
      // clearPresentationContext does not cancel the agent ping poll, so logout stops it here.
      commandPollJob?.cancel()
      setState(
        state.copy(
          account = null,
          pairingState = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_LOGIN),
          vehicleState = VehicleState(),
          trialEndsAt = null,
          busy = false,
          accessState = "FREE",
          carlinko = null,
          carlinkoBusy = false,
          pairedVehicleId = null
        )
      )
    }
  }

    // Flows that claim a pairing invitation, start a trial, rename the vehicle presentation and
    // revoke this device.
    fun claim(rawInvitation: String) {
        val account = state.account ?: run {
            setState(state.copy(error = "Entre na sua conta antes de parear."))
            return
        }
        // A parse failure only shows the message; the current pairing and presentation are left
        // untouched.
        val invitationResult = runCatching { PairingInvitation.parse(rawInvitation) }
        invitationResult.onFailure {
            setState(state.copy(error = it.message ?: "Convite inválido."))
            return
        }
        val invitation = invitationResult.getOrThrow()
        // The old session and push vehicle are read before clearPresentationContext wipes them.
        // The epoch is read after that reset, so only a later reset (logout, another claim)
        // abandons this claim.
        val previousSession = deviceSession
        val previousVehicleId = push.detach()
        clearPresentationContext()
        val requestEpoch = presentationEpoch
        scope.launch {
            setState(
                state.copy(
                    pairingState = CompanionPairingUiState(CompanionPairingPhase.CLAIMING),
                    invitation = invitation,
                    busy = true,
                    error = null,
                )
            )
            push.remove(previousVehicleId, previousSession)
            // A reset during push.remove stops the claim before the network call.
            if (requestEpoch != presentationEpoch) return@launch

            val result = runCatching {
                withContext(Dispatchers.IO) { claimPairing(invitation, account) }
            }
            result
                .onSuccess { claim ->
                    if (requestEpoch != presentationEpoch) return@onSuccess
                    // The invitation is persisted only after the server accepts the claim, so
                    // initialize can resume the pairing poll after a restart.
                    persistInvitation(invitation)
                    setState(
                        state.copy(
                            pairingState = CompanionPairingUiState(
                                phase = CompanionPairingPhase.AWAITING_CAR_CONFIRMATION,
                                expiresAtEpochMillis = claim.expiresAt.toEpochMilli(),
                            ),
                            busy = false,
                        ),
                    )
                    startPairingPoll(invitation)
                }
                .onFailure { showFailure(it) }
        }
    }

    /**
     * A trial_already_used failure is turned into a read of the current access, so the UI still
     * gets the plan and access state; any other failure, or a failure of that read, goes to
     * showFailure. The plan is copied onto whatever account is shown when the reply arrives.
     */
    fun startTrial() {
        val account = state.account ?: return
        scope.launch {
            setState(state.copy(busy = true, error = null))
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    try {
                        api.startTrial(account)
                    } catch (error: ApiFailure) {
                        if (error.code != "trial_already_used") throw error
                        api.access(account)
                    }
                }
            }
            result
                .onSuccess { subscription ->
                    setState(
                        state.copy(
                            account = state.account?.copy(plan = subscription.plan),
                            busy = false,
                            accessState = subscription.state,
                            trialEndsAt = subscription.trialEndsAt,
                        )
                    )
                }
                .onFailure { showFailure(it) }
        }
    }

    /**
     * Blank names are ignored and the trimmed name is sent. The widget is renamed only when the
     * returned name differs from the one in the vehicle state at the moment the reply is applied.
     */
    fun updateVehiclePresentation(displayName: String) {
        val session = deviceSession ?: return
        val normalized = displayName.trim()
        if (normalized.isEmpty()) return
        scope.launch {
            updateVehicleState { it.copy(presentationStatus = SectionLoadState(true)) }
            loadSection(
                request = { api.updatePresentation(session, normalized) },
                success = { current, value ->
                    if (value.displayName != current.presentation.displayName) {
                        WidgetUpdates.rename(app, value.displayName)
                    }
                    current.copy(
                        presentation = value,
                        presentationStatus = SectionLoadState(),
                    )
                },
                failure = { current, message ->
                    current.copy(presentationStatus = SectionLoadState(error = message))
                },
            )
        }
    }

    /**
     * The vehicle id comes from the secure store, and only if the stored owner account is the
     * signed-in one. push.detach runs before the call and its result goes to revokeThisDeviceCall.
     * On success the context is reset, the three pairing keys are removed and the phase returns to
     * READY_FOR_INVITATION with the returned fingerprint.
     */
    fun revokeThisDevice() {
        val account = state.account ?: return
        val vehicleId = secureStore.get(KEY_VEHICLE_ID)
            ?.takeIf { secureStore.get(KEY_VEHICLE_ACCOUNT_ID) == account.accountId }
            ?: run {
                setState(state.copy(error = "Nenhum vínculo ativo foi encontrado neste celular."))
                return
            }
        scope.launch {
            setState(state.copy(busy = true, error = null))
            val previousVehicleId = push.detach()
            val outcome = runCatching {
                withContext(Dispatchers.IO) { revokeThisDeviceCall(vehicleId, previousVehicleId) }
            }
            outcome
                .onSuccess { fingerprint ->
                    clearPresentationContext()
                    deviceSession = null
                    presenceJob?.cancel()
                    pairingPollJob?.cancel()
                    commandPollJob?.cancel()
                    secureStore.remove(KEY_VEHICLE_ID)
                    secureStore.remove(KEY_VEHICLE_ACCOUNT_ID)
                    secureStore.remove(KEY_PENDING_INVITATION)
                    setState(
                        state.copy(
                            pairingState = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_INVITATION),
                            vehicleState = VehicleState(),
                            invitation = null,
                            identityFingerprint = fingerprint,
                            busy = false,
                            error = null,
                        )
                    )
                }
                .onFailure {
                    // Cancellation is rethrown so the coroutine ends as cancelled instead of
                    // showing an error; other failures show a message and re-register push through
                    // refreshPushToken.
                    if (it is CancellationException) throw it
                    showFailure(it)
                    refreshPushToken()
                }
        }
    }

    /**
     * Revoking the phone's own device id takes the revokeThisDevice path, which also clears local
     * pairing. For another device the list is reloaded after success with the same captured
     * session.
     */
    fun revokeDevice(deviceId: String) {
        val session = deviceSession ?: run {
            setState(state.copy(error = "A sessão do veículo precisa ser renovada."))
            return
        }
        if (deviceId == session.deviceId) {
            revokeThisDevice()
            return
        }
        scope.launch {
            setState(state.copy(
                busy = true,
                error = null,
            ))
            runCatching {
                withContext(Dispatchers.IO) {
                    revokeDeviceCall(session, deviceId)
                }
            }.onSuccess {
                setState(state.copy(
                    busy = false,
                ))
                refreshDevices(session)
            }.onFailure { throwable ->
                showFailure(throwable)
            }
        }
    }

    fun loadMoreHistory() {
        val session = deviceSession ?: return
        // A null cursor means the last page was already loaded; a load in progress also blocks a
        // new page.
        val cursor = state.vehicleState.historyNextCursor ?: return
        if (state.vehicleState.historyStatus.loading) {
            return
        }
        // A page that arrives after the presentation changed is dropped.
        val epoch = presentationEpoch
        scope.launch {
            updateVehicleState { current ->
                current.copy(historyStatus = SectionLoadState(loading = true))
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    requestRemoteHistory(session, cursor)
                }
            }.onSuccess { page ->
                if (epoch != presentationEpoch) return@onSuccess
                updateVehicleState { current ->
                    current.copy(
                        history = mergeHistoryItems(current.history, page.items),
                        historyNextCursor = page.nextCursor,
                        historyStatus = SectionLoadState(),
                    )
                }
            }.onFailure { throwable ->
                if (epoch != presentationEpoch) return@onFailure
                updateVehicleState { current ->
                    current.copy(historyStatus = SectionLoadState(error = friendlyMessage(throwable)))
                }
            }
        }
    }

    /**
     * Runs only in the foreground with a device session; the session read here is passed down so
     * every section loads for that one vehicle.
     */
    fun refreshOverview() {
        if (!foreground) {
            return
        }
        val session = deviceSession ?: return
        scope.launch {
            refreshOverviewSections(session)
        }
    }

    /**
     * Activity sections need a session, but notices and command history are started regardless;
     * both return on their own when deviceSession is null.
     */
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

    /**
     * A running load blocks new ones, including next-page requests. A null cursor replaces the
     * page, a cursor appends through CommandHistoryPage.append. Because of &&,
     * clearRevokedPresentation is consulted only when the epoch still matches, so stale failures
     * never trigger a reset.
     */
    private fun loadCommandHistory(cursor: String? = null) {
        val session = deviceSession ?: return
        if (commandHistoryJob?.isActive == true) {
            return
        }
        val epoch = presentationEpoch
        setState(state.copy(commandHistoryStatus = SectionLoadState(loading = true)))
        commandHistoryJob = scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    requestCommandHistory(session, cursor)
                }
            }.onSuccess { page ->
                if (epoch == presentationEpoch) {
                    setState(state.copy(
                        commandHistory = if (cursor == null) {
                            page
                        } else {
                            state.commandHistory.append(page)
                        },
                        commandHistoryStatus = SectionLoadState(),
                    ))
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                if (epoch == presentationEpoch && !clearRevokedPresentation(throwable)) {
                    setState(state.copy(
                        commandHistoryStatus = SectionLoadState(
                            error = "Não foi possível consultar os comandos.",
                        ),
                    ))
                }
            }
        }
    }

    /**
     * Without notification permission it only calls push.updateTransport. Otherwise it needs a
     * session with more than PUSH_EXPIRY_SKEW_SECONDS left, no busy state, the foreground and no
     * running refresh; when one is missing it returns with pushRefreshPending unchanged, so the
     * next presence session tries again. The lambda reports whether the epoch read here is still
     * current.
     */
    fun refreshPushToken() {
        if (!push.notificationsAllowed) {
            push.updateTransport()
            return
        }
        val session = deviceSession?.takeIf {
            Instant.now().isBefore(it.expiresAt.minusSeconds(PUSH_EXPIRY_SKEW_SECONDS))
        }
        if (session == null) return
        if (state.busy || !foreground) return
        if (pushRefreshJob?.isActive == true) return
        pushRefreshPending = false
        val epoch = presentationEpoch
        pushRefreshJob = scope.launch {
            push.refresh(session) { epoch == presentationEpoch }
        }
    }

    /** Called when the Android notification permission may have changed. */
    fun setAndroidPushPermission() = refreshPushToken()

    fun loadPushSettings() {
        requestPushSettings()
    }

    fun updatePushSettings(preference: PushPreference, enabled: Boolean) {
        requestPushSettings(changes = preference.changes(enabled))
    }

    /**
     * With changes == null it reads preferences, otherwise it writes them; a write needs loaded
     * preferences. The patch is merged into types and shown at once, e.g. types {a=true, b=true}
     * with patch {b=false} show {a=true, b=false} while loading; a failure restores the earlier
     * preferences with an error.
     */
    private fun requestPushSettings(changes: Map<String, Boolean>? = null) {
        if (state.pushSettings.loading || state.pushSettings.testing) return
        val session = deviceSession ?: return
        val epoch = presentationEpoch
        val previous = state.pushSettings.preferences
        if (changes != null && previous == null) return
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
                    requestPushSettingsCall(session, changes)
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
                    throw throwable
                }
                // A reply for an old epoch, or an access-loss failure that already reset the
                // presentation, leaves the state untouched.
                if (epoch != presentationEpoch || clearRevokedPresentation(throwable)) return@onFailure
                setState(
                    state.copy(
                        pushSettings = PushSettingsState(
                            previous,
                            error = when {
                                changes == null -> "Não foi possível consultar as preferências de avisos."
                                else -> "Não foi possível salvar a preferência. A alteração foi desfeita."
                            },
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Refreshes the push registration first, then asks the server to send a test. Between steps
     * the epoch is checked; if the app became busy meanwhile, testing is cleared and no test is
     * requested.
     */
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
                    message = null,
                    error = null,
                ),
            ),
        )
        pushSettingsJob = scope.launch {
            runCatching {
                push.refresh(session) { epoch == presentationEpoch && !state.busy }
                // return@launch leaves the whole coroutine, so neither onSuccess nor onFailure
                // runs; with an old epoch the testing flag stays as the reset wrote it.
                if (epoch != presentationEpoch) return@launch
                if (state.busy) {
                    setState(
                        state.copy(
                            pushSettings = state.pushSettings.copy(testing = false),
                        ),
                    )
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    testPushRequest(session)
                }
            }.onSuccess { result ->
                if (epoch == presentationEpoch) {
                    // SERVER_OFF marks the loaded preferences as serverEnabled = false; when
                    // preferences exist the text is dropped by takeUnless, and only without
                    // preferences is the SERVER_OFF message shown.
                    val serverOff = result == PushTestResult.SERVER_OFF
                    val preferences = state.pushSettings.preferences
                    setState(
                        state.copy(
                            pushSettings = PushSettingsState(
                                preferences = if (serverOff) preferences?.copy(serverEnabled = false) else preferences,
                                message = when (result) {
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
                    // HTTP 429 gets a wait message and any other failure a generic one; the
                    // earlier preferences and error are kept, only testing and message change.
                    throwable is ApiFailure && throwable.status == HTTP_TOO_MANY_REQUESTS ->
                        "Aguarde um minuto"
                    else -> "Não foi possível solicitar o aviso de teste."
                }
                setState(
                    state.copy(
                        pushSettings = state.pushSettings.copy(
                            testing = false,
                            message = message,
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

    private fun loadNotices(cursor: String? = null) {
        val session = deviceSession ?: return
        // Refused while a CarLinko connection is being replaced or another notices load runs,
        // including next-page loads.
        if (replacingConnection || noticesJob?.isActive == true) return
        val epoch = presentationEpoch
        setState(state.copy(noticesStatus = SectionLoadState(true)))
        noticesJob = scope.launch {
            runCatching { withContext(Dispatchers.IO) { requestNotices(session, cursor) } }
                .onSuccess { notices ->
                    if (epoch != presentationEpoch) return@launch
                    // A cursor means a further page: append it and drop notices already shown.
                    val merged = if (cursor == null) {
                        notices.items
                    } else {
                        (state.notices.items + notices.items).distinctBy { it.id }
                    }
                    // nextCursor and the other page fields come from the new reply; only items are
                    // replaced by the merged list, e.g. shown ids [1, 2] and page ids [2, 3] give
                    // [1, 2, 3], keeping the first occurrence of id 2.
                    setState(state.copy(
                        notices = notices.copy(items = merged),
                        noticesStatus = SectionLoadState()
                    ))
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (epoch != presentationEpoch || clearRevokedPresentation(error)) return@launch
                    setState(state.copy(
                        noticesStatus = SectionLoadState(error = "Não foi possível consultar os avisos.")
                    ))
                }
        }
    }

    fun loadLocation() = requestLocation()

    fun changeLocation(enabled: Boolean) = requestLocation(enabled)

    private fun requestLocation(enabled: Boolean? = null) {
        val session = deviceSession ?: return
        // && binds tighter than ||, so the running-job check applies only to reads: a read is
        // skipped while one runs, while a consent change cancels the running read and takes over.
        // Any request is refused during a connection change or while a consent change is in
        // flight.
        if (replacingConnection || locationChanging || enabled == null && locationJob?.isActive == true) return
        locationJob?.cancel()
        val epoch = presentationEpoch
        locationChanging = enabled != null
        setState(state.copy(locationStatus = SectionLoadState(true)))
        locationJob = scope.launch {
            // requestLocationJob runs the consent change and the read on Dispatchers.IO.
            requestLocationJob(this, epoch, enabled, session)
        }
    }

    fun loadAccountData() {
        val session = deviceSession ?: return
        scope.launch {
            refreshAccountSections(session)
        }
    }

    // Handles a CarLinko command: updates the screen state, starts a guarded background load and applies its result.
    fun carlinko(command: CarlinkoCommand) {
        // Visibility commands only record whether the car screen is shown and, for a running and
        // idle CarLinko in the foreground, send the matching lease command; they return before the
        // guard or any network call.
        if (command.action in setOf("screen_visible", "screen_hidden")) {
            carScreenVisible = command.action == "screen_visible"
            if (foreground && state.carlinko?.isRunning() == true && !state.carlinkoBusy) {
                lastForegroundLease = System.currentTimeMillis()
                carlinko(CarlinkoCommand(if (carScreenVisible) "foreground_on" else "foreground_off"))
            }
            return
        }
        val session = deviceSession ?: run {
            setState(state.copy(carlinkoError = "Pareie este celular com o veículo primeiro."))
            return
        }
        val accountId = state.account?.accountId ?: return
        val capturedEpoch = presentationEpoch
        // ambient is passed to carlinkoGuard.begin, which can refuse the command by returning
        // null; the checks before it refuse refresh in the background, any command during a
        // connection change, and connection changes during a consent change.
        val ambient = command.action in setOf("refresh", "foreground_on")
        val leaseRenewal = ambient || command.action == "foreground_off"
        if (command.action == "refresh" && !foreground) return
        if (replacingConnection) return
        if (locationChanging && command.action in setOf("connect", "select", "disconnect")) return
        val ticket = carlinkoGuard.begin(ambient) ?: return
        carlinkoJob?.cancel()
        // A connection change invalidates what belongs to the old CarLinko link before the call:
        // location and notices stop and empty, the widget is cleared, and the running cloud
        // control loses its request id so it stops publishing.
        if (command.action in setOf("connect", "select", "disconnect")) {
            replacingConnection = true
            locationJob?.cancel()
            noticesJob?.cancel()
            setState(state.copy(
                noticesStatus = SectionLoadState(),
                notices = NoticePage(),
                locationStatus = SectionLoadState(),
            ))
            WidgetUpdates.publish(app, null)
            cloudControlRequestId = null
            cloudControlJob?.cancel()
            setState(state.copy(
                cloudControlBusy = false,
                cloudControlTimedOut = null,
                cloudControlError = null,
                cloudCommandHistory = emptyList(),
            ))
            setState(state.copy(
                carlinko = state.carlinko?.copy(
                    controls = CloudControlState(),
                ),
            ))
        }
        // Lease renewals keep the spinner off once data is shown: foreground_off with a connection
        // gives carlinkoBusy false, while select, or any command before the first load, gives
        // true.
        setState(state.copy(carlinkoBusy = !leaseRenewal || state.carlinko == null, carlinkoError = null))
        carlinkoJob = scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { carlinkoResult(session, command) }
            }
            // The result is applied only if account, vehicle and epoch still match and the guard
            // accepts the ticket.
            if (
                !presentationIsCurrent(capturedEpoch, accountId, session.vehicleId) ||
                !carlinkoGuard.finish(ticket)
            ) return@launch
            if (command.action in setOf("connect", "select", "disconnect")) replacingConnection = false
            // Connection changes take the fetched controls as they are; other commands pass the
            // shown last receipt to preserveNewerReceipt. The resulting last receipt is also
            // merged into cloudCommandHistory and the widget is republished.
            result.onSuccess { (updatedSession, fetched) ->
                deviceSession = updatedSession
                val updated = if (command.action in setOf("connect", "select", "disconnect")) {
                    fetched
                } else {
                    fetched.copy(
                        controls = fetched.controls.preserveNewerReceipt(state.carlinko?.controls?.last),
                    )
                }
                setState(state.copy(
                    carlinko = updated,
                    carlinkoBusy = false,
                    cloudCommandHistory = updated.controls.last?.let { state.cloudCommandHistory.withReceipt(it) }
                        ?: state.cloudCommandHistory,
                ))
                WidgetUpdates.publish(app, updated, state.vehicleState.presentation.displayName)
            }
            result.onFailure { error ->
                if (error is CancellationException) throw error
                // An access-loss failure resets the presentation; otherwise the message depends on
                // the action and the shown CarLinko data is kept.
                if (!clearRevokedPresentation(error)) setState(state.copy(
                    carlinkoBusy = false,
                    carlinkoError = when (command.action) {
                        "validation_start", "validation_end" -> controlError((error as? ApiFailure)?.code)
                        "pause", "start", "enable_sync" ->
                            "Não foi possível confirmar a alteração da sincronização. Atualize a conexão."
                        "select" -> "Não foi possível selecionar o veículo. Tente novamente."
                        "connect" -> "Não foi possível conectar a conta. Confira a conexão antes de tentar novamente."
                        "disconnect" -> "Não foi possível desconectar. Confira a conexão e tente novamente."
                        else -> "Não foi possível consultar os dados CarLinko. Últimos dados preservados."
                    },
                ))
            }
        }
    }

    fun sendCloudControl(intent: CloudControlIntent) {
        // Refused while a control is busy or the last receipt is still sending.
        if (state.cloudControlBusy || state.carlinko?.controls?.last?.sending == true) return
        val session = deviceSession ?: return
        val account = state.account ?: return
        val accountId = account.accountId ?: return
        // Captured before any suspension so every later cloudControlRequestIsCurrent check can tell
        // whether this request has been superseded.
        val epoch = presentationEpoch
        val connection = state.carlinko
        // canConfirm decides with the current busy flag and time; a refusal shows the
        // controls_disabled message and starts nothing.
        if (connection == null || !connection.canConfirm(intent, state.carlinkoBusy, Instant.now())) {
            setState(state.copy(cloudControlError = controlError("controls_disabled")))
            return
        }
        // The id is set before the old job is cancelled, so that job's currency checks fail and
        // its finally block does not clear cloudControlBusy for this new request.
        cloudControlRequestId = intent.requestId
        cloudControlJob?.cancel()
        // An accepted receipt still on screen is moved into the history as unconfirmed before the
        // new request, so it is kept when present later replaces the last receipt.
        val promotedReceipt =
            state.carlinko?.controls?.last
                ?.takeIf { it.status == "accepted" }
                ?.withoutConfirmation(Instant.now())
        val optimisticHistory =
            if (promotedReceipt != null) {
                state.cloudCommandHistory.withReceipt(promotedReceipt)
            } else {
                state.cloudCommandHistory
            }
        setState(
            state.copy(
                cloudControlBusy = true,
                cloudControlError = null,
                cloudControlTimedOut = null,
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
                                activeSessionForCloudControl(session)
                            }
                        try {
                            latest =
                                withContext(Dispatchers.IO) {
                                    cloudControl({ activeSession }, intent)
                                }
                        } catch (error: ApiFailure) {
                            if (error.code == "insufficient_scope") {
                                activeSession =
                                    withContext(Dispatchers.IO) {
                                        establishSessionForCloudControl(session)
                                    }
                                latest =
                                    withContext(Dispatchers.IO) {
                                        cloudControlRetry({ activeSession }, intent)
                                    }
                            } else if (error.status in 400..499) {
                                throw error
                            }
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                        }
                        // The session is stored and the receipt shown only while this request is
                        // current; a receipt for another request id is discarded.
                        if (!cloudControlRequestIsCurrent(epoch, accountId, session, intent)) return@launch
                        deviceSession = activeSession
                        latest = latest?.takeIf { it.requestId == intent.requestId }
                        latest?.let { present(intent, it) }
                        // Poll until the receipt is no longer pending or the attempts run out.
                        repeat(22) { attempt ->
                            if (latest != null && !latest.pending) return@repeat
                            delay(3_000L)
                            if (!cloudControlRequestIsCurrent(epoch, accountId, session, intent)) return@launch
                            val result =
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        cloudControlResult({ activeSession }, intent)
                                    }
                                }
                            if (!cloudControlRequestIsCurrent(epoch, accountId, session, intent)) return@launch
                            result
                                .onSuccess {
                                    if (it.requestId == intent.requestId) {
                                        latest = it
                                        present(intent, it)
                                    }
                                }.onFailure { failure ->
                                    if (failure is CancellationException) throw failure
                                    // Only a 401 or owner_required failure ends polling early,
                                    // through the outer handler; other poll errors are ignored and
                                    // the next round tries again.
                                    if (
                                        (failure as? ApiFailure)?.status == 401 ||
                                        (failure as? ApiFailure)?.code == "owner_required"
                                    ) {
                                        throw failure
                                    }
                                }
                        }
                        if (latest == null || latest.pending) {
                            // A sent or accepted receipt is kept in the history as unconfirmed.
                            val finalUnknown =
                                latest
                                    ?.takeIf { it.status in setOf("sent", "accepted") }
                                    ?.withoutConfirmation(Instant.now())
                            // Without a receipt, or with one not in sent or accepted, the
                            // unconfirmed error is shown; a sent or accepted one is recorded in
                            // the history as unconfirmed instead. Either way cloudControlTimedOut
                            // names the request.
                            setState(
                                state.copy(
                                    cloudControlError = if (finalUnknown == null) "Resultado não confirmado. Confira o carro antes de tentar novamente." else null,
                                    cloudControlTimedOut = intent.requestId,
                                    cloudCommandHistory =
                                        finalUnknown?.let {
                                            state.cloudCommandHistory.withReceipt(it)
                                        } ?: state.cloudCommandHistory,
                                ),
                            )
                        }
                        // A final CarLinko refresh, in the foreground only, reloads the connection
                        // after the control.
                        if (foreground) carlinko(CarlinkoCommand(action = "refresh"))
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        if (!cloudControlRequestIsCurrent(epoch, accountId, session, intent)) return@launch
                        // A 401 or owner_required goes through clearRevokedPresentation; other
                        // ApiFailure codes map through controlError, and non-API errors show the
                        // unconfirmed text.
                        if (error is ApiFailure && (error.status == 401 || error.code == "owner_required")) {
                            clearRevokedPresentation(error)
                        } else {
                            setState(
                                state.copy(
                                    cloudControlError =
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
                    // Only the job that still owns the request clears the busy flag; after a newer
                    // request or a reset, that flag belongs to them.
                    if (cloudControlRequestIsCurrent(epoch, accountId, session, intent)) {
                        setState(state.copy(cloudControlBusy = false))
                    }
                }
            }
    }

    /** Whether this cloud-control request is still the current one for the same account and vehicle. */
    private fun cloudControlRequestIsCurrent(
        epoch: Long,
        accountId: String,
        session: CompanionDeviceSession,
        intent: CloudControlIntent,
    ): Boolean = presentationIsCurrent(epoch, accountId, session.vehicleId) && cloudControlRequestId == intent.requestId

    /**
     * Ignores receipts for other requests and does nothing without a connection. The new receipt
     * is offered as last and preserveNewerReceipt receives the one already shown; cloudControlBusy
     * follows whether the kept receipt is still sending, and the history gets the new receipt.
     */
    private fun present(
        intent: CloudControlIntent,
        receipt: CloudControlReceipt,
    ) {
        val connection = state.carlinko ?: return
        if (receipt.requestId != intent.requestId) return
        val controls =
            connection.controls.copy(
                last = receipt,
            ).preserveNewerReceipt(
                connection.controls.last,
            )
        setState(
            state.copy(
                carlinko = connection.copy(controls = controls),
                cloudControlBusy = controls.last?.sending == true,
                cloudCommandHistory = state.cloudCommandHistory.withReceipt(receipt),
            ),
        )
    }

    // Profile actions and the agent ping loop, which change the vehicle state around calls made on
    // the companion device session.
    fun createProfile(name: String) {
        // Blank names are ignored and the trimmed name is sent; the reply replaces profiles and
        // the active profile id like changeProfiles.
        val session = deviceSession ?: return
        if (name.trim().isEmpty()) return
        scope.launch {
            updateVehicleState { it.copy(profilesStatus = SectionLoadState(loading = true)) }
            loadSection({ api.createProfile(session, name.trim()) }, { current, profiles ->
                current.copy(
                    profiles = profiles.profiles,
                    activeProfileId = profiles.activeProfileId,
                    profilesStatus = SectionLoadState(),
                )
            }) { current, message ->
                current.copy(profilesStatus = SectionLoadState(error = message))
            }
        }
    }

    fun loadProfiles() = changeProfiles { session -> api.profiles(session) }
    fun activateProfile(profileId: String) {
        val session = deviceSession ?: return
        scope.launch {
            updateVehicleState { it.copy(profilesStatus = SectionLoadState(loading = true)) }
            loadSection({ api.activateProfile(session, profileId) }, { current, profiles ->
                current.copy(
                    profiles = profiles.profiles,
                    activeProfileId = profiles.activeProfileId,
                    profilesStatus = SectionLoadState(),
                )
            }) { current, message ->
                current.copy(profilesStatus = SectionLoadState(error = message))
            }
        }
    }
    fun updateProfile(profile: RemoteDriverProfile) = changeProfiles { session -> api.updateProfile(session, profile) }
    fun deleteProfile(profileId: String) = changeProfiles { session -> api.deleteProfile(session, profileId) }

    /**
     * Without a session the error goes to agentPingStatus. A ping already loading or running
     * blocks a new one. The created ping is polled every 1.5 seconds while isRunning, with loading
     * kept true meanwhile; a create or poll error ends the loop with a message, and an epoch
     * change ends it silently.
     */
    fun sendAgentPing() {
        val session = deviceSession ?: run {
            updateVehicleState {
                it.copy(
                    agentPingStatus = SectionLoadState(
                        error = "A conexão com o veículo ainda não está pronta.",
                    ),
                )
            }
            return
        }
        if (state.vehicleState.agentPingStatus.loading) {
            return
        }
        if (state.vehicleState.agentPing?.isRunning == true) {
            return
        }
        commandPollJob?.cancel()
        // Replies that arrive after the presentation changed are dropped.
        val epoch = presentationEpoch
        commandPollJob = scope.launch {
            updateVehicleState {
                it.copy(agentPingStatus = SectionLoadState(loading = true))
            }
            // Every failure path in onFailure rethrows or returns from the launch, so getOrThrow
            // only sees a success.
            val created = runCatching { withContext(Dispatchers.IO) {
                api.createAgentPing(session)
            } }.onFailure { error ->
                if (error is CancellationException) throw error
                if (epoch != presentationEpoch) return@launch
                updateVehicleState {
                    it.copy(agentPingStatus = SectionLoadState(
                        error = friendlyMessage(error),
                    ))
                }
                return@launch
            }.getOrThrow()
            if (epoch != presentationEpoch) return@launch
            updateVehicleState {
                it.copy(
                    agentPing = created,
                    agentPingStatus = SectionLoadState(loading = true),
                )
            }
            var current = created
            while (isActive && current.isRunning) {
                delay(1_500L)
                val refreshed = runCatching {
                    withContext(Dispatchers.IO) {
                        api.agentPingStatus(session, current.commandId)
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    if (epoch != presentationEpoch) return@launch
                    updateVehicleState {
                        it.copy(agentPingStatus = SectionLoadState(
                            error = friendlyMessage(error),
                        ))
                    }
                    return@launch
                }.getOrThrow()
                if (epoch != presentationEpoch) return@launch
                current = refreshed
                updateVehicleState {
                    it.copy(
                        agentPing = refreshed,
                        agentPingStatus = SectionLoadState(loading = refreshed.isRunning),
                    )
                }
            }
        }
    }

    /**
     * The session is read at call time; the request runs on Dispatchers.IO inside loadSection and
     * its list replaces profiles and activeProfileId.
     */
    private fun changeProfiles(request: (CompanionDeviceSession) -> RemoteDriverProfileList) {
        val session = deviceSession ?: return
        scope.launch {
            updateVehicleState { it.copy(profilesStatus = SectionLoadState(loading = true)) }
            loadSection({ request(session) }, { current, profiles ->
                current.copy(profiles = profiles.profiles, activeProfileId = profiles.activeProfileId, profilesStatus = SectionLoadState())
            }) { current, message -> current.copy(profilesStatus = SectionLoadState(error = message)) }
        }
    }

    /**
     * Runs the startup checks again, for example after the backend was offline.
     */
    fun retry() { 
        scope.launch { initialize() }
    }

    /**
     * Cancels the scope and its jobs; work launched on it afterwards is cancelled at once.
     */
    fun close() { 
        scope.cancel()
    }

    /** Checks the backend, revalidates the stored account and restores the vehicle or pairing state. */
    private suspend fun initialize() {
        val epoch = presentationEpoch
        val fingerprint = withContext(Dispatchers.IO) { loadFingerprint() }
        // Any health failure counts as offline; the offline path stops here with BACKEND_OFFLINE
        // until retry.
        val online = runCatching { withContext(Dispatchers.IO) { api.health() } }.getOrDefault(false)
        if (epoch != this.presentationEpoch) return
        setState(state.copy(
            backendOnline = online,
            identityFingerprint = fingerprint,
            error = if (online) null else "Backend HML indisponível. Verifique a Internet.",
            pairingState = CompanionPairingUiState(if (online) CompanionPairingPhase.READY_FOR_LOGIN else CompanionPairingPhase.BACKEND_OFFLINE),
        ))
        if (!online) {
            return
        }
        // No stored account, unreadable JSON or an expired session ends initialization in
        // READY_FOR_LOGIN.
        val session = restoreAccount() ?: return
        // A failed validation clears the stored account only if no reset happened meanwhile; the
        // phase stays READY_FOR_LOGIN.
        val validated = runCatching { withContext(Dispatchers.IO) { api.validate(session) } }.getOrElse {
            if (epoch == presentationEpoch) clearAccount()
            return
        }
        // A failed access read falls back to the FREE state.
        val access = runCatching { withContext(Dispatchers.IO) { api.access(validated) } }.getOrNull()
        if (epoch != this.presentationEpoch) return
        // A different account on screen means its vehicle data must go before this account is
        // shown.
        if (state.account?.accountId != validated.accountId) clearPresentationContext()
        persistAccount(validated)
        setState(state.copy(
            account = validated,
            pairingState = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_INVITATION),
            error = null,
            accessState = access?.state ?: "FREE",
            trialEndsAt = access?.trialEndsAt,
        ))
        // A stored vehicle is used only when it belongs to the validated account.
        val vehicleId = secureStore.get(KEY_VEHICLE_ID)?.takeIf { secureStore.get(KEY_VEHICLE_ACCOUNT_ID) == validated.accountId }
        if (vehicleId != null) connectPresence(vehicleId)
        // A pending invitation is resumed only when no paired vehicle was restored.
        restoreInvitation()?.takeIf { vehicleId == null }?.let { invitation ->
            setState(state.copy(pairingState = CompanionPairingUiState(CompanionPairingPhase.AWAITING_CAR_CONFIRMATION), invitation = invitation))
            startPairingPoll(invitation)
        }
    }

    /**
     * Requires a non-blank e-mail, a password of 10 to 128 characters inclusive, and a name only
     * when registering (&& binds tighter than ||); a 9- or 129-character password is refused
     * locally. On success the stored vehicle reconnects only if it belongs to the returned
     * account.
     */
    private fun authenticate(displayName: String, email: String, password: String, register: Boolean) {
        if (email.isBlank() || password.length !in 10..128 || register && displayName.isBlank()) {
            setState(state.copy(error = "Preencha nome, e-mail e senha com pelo menos 10 caracteres."))
            return
        }
        val epoch = presentationEpoch
        scope.launch {
            setState(state.copy(busy = true, error = null))
            runCatching {
                withContext(Dispatchers.IO) {
                    authenticateAccount(register, displayName, email, password)
                }
            }.onSuccess { session ->
                if (epoch != presentationEpoch) return@onSuccess
                if (state.account?.accountId != session.accountId) clearPresentationContext()
                persistAccount(session)
                setState(state.copy(account = session, busy = false, error = null, pairingState = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_INVITATION)))
                secureStore.get(KEY_VEHICLE_ID)?.takeIf { secureStore.get(KEY_VEHICLE_ACCOUNT_ID) == session.accountId }?.let(::connectPresence)
            }.onFailure(::showFailure)
        }
    }

    /**
     * Waits 1.5 seconds before each status read. The loop ends once the epoch moved or the shown
     * invitation is another one. completed moves to PAIRED and stores the vehicle; expired goes to
     * EXPIRED and revoked to READY_FOR_INVITATION, both ending the poll; other statuses keep
     * polling.
     */
    private fun startPairingPoll(invitation: PairingInvitation) {
        val generation = presentationEpoch
        pairingPollJob?.cancel()
        pairingPollJob = scope.launch {
            while (isActive) {
                delay(1_500L)
                runCatching {
                    withContext(Dispatchers.IO) { api.pairingStatus(invitation.pairingId) }
                }.onSuccess { status ->
                    if (generation != presentationEpoch || state.invitation?.pairingId != invitation.pairingId) {
                        return@launch
                    }
                    when (status.status) {
                        "completed" -> {
                            setState(
                                state.copy(
                                    pairingState = CompanionPairingUiState(CompanionPairingPhase.PAIRED),
                                ),
                            )
                            // The finished pairing is stored, so revoking and restoring after a
                            // restart find the vehicle.
                            secureStore.put(KEY_VEHICLE_ID, invitation.vehicleId)
                            state.account?.accountId?.let { secureStore.put(KEY_VEHICLE_ACCOUNT_ID, it) }
                            secureStore.remove(KEY_PENDING_INVITATION)
                            // connectPresence resets the context when this vehicle is not the
                            // active one, which also fails this loop's next check; the explicit
                            // cancel ends it at once.
                            connectPresence(invitation.vehicleId)
                            pairingPollJob?.cancel()
                        }
                        "expired", "revoked" -> {
                            setState(
                                state.copy(
                                    pairingState = state.pairingState.copy(
                                        phase = if (status.status == "expired") CompanionPairingPhase.EXPIRED else CompanionPairingPhase.READY_FOR_INVITATION,
                                    ),
                                    error = if (status.status == "expired") {
                                        "Este convite expirou. Volte ao aparelho Android para criar um novo."
                                    } else {
                                        "Este dispositivo não está mais autorizado."
                                    },
                                ),
                            )
                            pairingPollJob?.cancel()
                        }
                        else -> Unit
                    }
                }.onFailure { error ->
                    if (generation != presentationEpoch || state.invitation?.pairingId != invitation.pairingId) {
                        return@launch
                    }
                    // Every failure keeps the awaiting phase and the loop keeps polling. A 401 only
                    // changes the message.
                    val message = if (error is ApiFailure && error.status == 401) {
                        "Este dispositivo não está mais autorizado."
                    } else {
                        "Aguardando a confirmação do veículo..."
                    }
                    setState(state.copy(pairingState = state.pairingState.copy(phase = CompanionPairingPhase.AWAITING_CAR_CONFIRMATION), error = message))
                }
            }
        }
    }

    /**
     * A new vehicle resets the presentation first; the same vehicle keeps its data and only
     * restarts the loop. In the background the vehicle is recorded and the loop waits for
     * setForeground(true). Each round opens a presence session, marks the phase PAIRED and
     * refreshes push when pending.
     */
    internal fun connectPresence(vehicleId: String) {
        if (activeVehicleId != vehicleId) {
            clearPresentationContext()
            activeVehicleId = vehicleId
        }
        presenceJob?.cancel()
        if (!foreground) return
        val generation = presentationEpoch
        val accountId = state.account?.accountId ?: return
        presenceJob = scope.launch {
            while (isActive) {
                val sessionResult = runCatching {
                    withContext(Dispatchers.IO) { presenceSession(vehicleId) }
                }
                // Besides the epoch, this also drops the round if the account or vehicle changed
                // during the session call.
                if (!presentationIsCurrent(generation, accountId, vehicleId)) return@launch
                sessionResult.onSuccess { session ->
                    deviceSession = session
                    setState(
                        state.copy(
                            pairingState = CompanionPairingUiState(CompanionPairingPhase.PAIRED),
                            pairedVehicleId = vehicleId,
                        ),
                    )
                    if (pushRefreshPending) refreshPushToken()
                    // This suspends until refreshPresenceAndOverview returns. The outer loop then waits 30
                    // seconds and opens a fresh session.
                    supervisorScope { refreshPresenceAndOverview(generation, accountId, vehicleId, session) }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // Failures other than access loss keep the last data and show a connection
                    // error; the loop continues and retries after 30 seconds.
                    if (!clearRevokedPresentation(error)) {
                        deviceSession = null
                        updateVehicleState {
                            it.copy(
                                presenceStatus = SectionLoadState(error = "Consulta da central indisponível"),
                            )
                        }
                        setState(
                            state.copy(
                                error = "Conexão com o JConnect indisponível. Últimos dados preservados.",
                            ),
                        )
                    }
                }
                delay(30_000L)
            }
        }
    }

    /**
     * Only for the active vehicle in the foreground. Each call also sends a CarLinko command: with
     * the last lease at t=0, a call at t=20 s sends refresh, and one at t=26 s sends foreground_on
     * and records t=26 s.
     */
    internal suspend fun refreshOverviewSections(session: CompanionDeviceSession) {
        supervisorScope {
            if (!foreground || activeVehicleId != session.vehicleId) return@supervisorScope
            // Renew the foreground lease at most every 25 seconds while a running Carlinko session is on screen.
            val renewRemoteAccess = carScreenVisible && state.carlinko?.isRunning() == true &&
                System.currentTimeMillis() - lastForegroundLease >= 25_000L
            if (renewRemoteAccess) lastForegroundLease = System.currentTimeMillis()
            carlinko(
                CarlinkoCommand(if (renewRemoteAccess) "foreground_on" else "refresh"),
            )
            updateVehicleState {
                it.copy(
                    presentationStatus = SectionLoadState(loading = true),
                    stateStatus = SectionLoadState(loading = true),
                )
            }
            // Presentation and status load as parallel children; supervisorScope waits for both,
            // and a failure in one does not cancel the other.
            launch { refreshOverviewPresentation(session) }
            launch { refreshOverviewStatus(session) }
        }
    }

    private suspend fun refreshActivitySections(session: CompanionDeviceSession) = supervisorScope {
        updateVehicleState { it.copy(historyStatus = SectionLoadState(loading = true), eventsStatus = SectionLoadState(loading = true)) }
        launch { refreshActivityHistory(session) }
        launch { refreshActivityConnectivity(session) }
    }

    private suspend fun refreshAccountSections(session: CompanionDeviceSession) = supervisorScope {
        updateVehicleState { it.copy(devicesStatus = SectionLoadState(loading = true), capabilitiesStatus = SectionLoadState(loading = true)) }
        launch { refreshDevices(session) }
        launch { refreshCapabilities(session) }
        launch { refreshAccountDiagnostics(session) }
    }

    /**
     * Also called by revokeDevice after removing a device, so it sets its own loading flag.
     */
    internal suspend fun refreshDevices(session: CompanionDeviceSession) {
        updateVehicleState { it.copy(devicesStatus = SectionLoadState(loading = true)) }
        loadSection(
            request = { api.devices(session) },
            success = { state, value -> state.copy(devices = value, devicesStatus = SectionLoadState()) },
            failure = { state, message -> state.copy(devicesStatus = SectionLoadState(error = message)) },
        )
    }

    private suspend fun refreshCapabilities(session: CompanionDeviceSession) {
        loadSection(
            request = { api.capabilities(session) },
            success = { state, value -> state.copy(capabilities = value, capabilitiesStatus = SectionLoadState()) },
            failure = { state, message -> state.copy(capabilitiesStatus = SectionLoadState(error = message)) },
        )
    }

    /**
     * request runs on Dispatchers.IO. success and failure build on the vehicle state current when
     * the reply arrives, so sections updated in between keep their values. Cancellation is
     * rethrown; a failure shows friendlyMessage unless it was access loss, which resets instead.
     */
    internal suspend fun <T> loadSection(request: () -> T, success: (VehicleState, T) -> VehicleState, failure: (VehicleState, String) -> VehicleState) {
        // Results that arrive after the presentation changed are dropped.
        val epoch = presentationEpoch
        runCatching { withContext(Dispatchers.IO) { request() } }
            .onSuccess { value -> if (epoch == presentationEpoch) updateVehicleState { success(it, value) } }
            .onFailure { error ->
                if (error is CancellationException) throw error
                if (epoch == presentationEpoch && !clearRevokedPresentation(error)) {
                    updateVehicleState { failure(it, friendlyMessage(error)) }
                }
            }
    }

    /**
     * transform receives the latest vehicleState, so parallel section loads each change only their
     * own fields.
     */
    internal fun updateVehicleState(transform: (VehicleState) -> VehicleState) {
        setState(state.copy(vehicleState = transform(state.vehicleState)))
    }

    /**
     * expiresAt is written with Instant.toString, the ISO-8601 form that restoreAccount reads back
     * with Instant.parse.
     */
    private fun persistAccount(account: AccountSession) {
        secureStore.put(KEY_ACCOUNT, JSONObject()
            .put("sessionId", account.sessionId)
            .put("accessToken", account.accessToken)
            .put("expiresAt", account.expiresAt.toString())
            .put("accountId", account.accountId)
            .put("displayName", account.displayName)
            .put("email", account.email)
            .put("plan", account.plan)
            .toString())
    }

    /**
     * A missing field or parse error gives null, and so does a session whose expiresAt has passed;
     * initialize treats null as signed out.
     */
    private fun restoreAccount(): AccountSession? {
        val text = secureStore.get(KEY_ACCOUNT) ?: return null
        return runCatching {
            val json = JSONObject(text)
            AccountSession(
                json.getString("sessionId"),
                json.getString("accessToken"),
                Instant.parse(json.getString("expiresAt")),
                json.getString("accountId"),
                json.getString("displayName"),
                json.getString("email"),
                json.getString("plan")
            )
        }.getOrNull()?.takeIf { Instant.now().isBefore(it.expiresAt) }
    }

    /**
     * Stores what startPairingPoll needs to resume after a restart; it is removed on completion,
     * revoke or clearAccount.
     */
    private fun persistInvitation(invitation: PairingInvitation) {
        secureStore.put(KEY_PENDING_INVITATION, JSONObject()
            .put("pairingId", invitation.pairingId)
            .put("vehicleId", invitation.vehicleId)
            .put("secret", invitation.secret)
            .toString())
    }

    /**
     * Unreadable data gives null; there is no expiry check here, the pairing poll reports expired
     * invitations.
     */
    private fun restoreInvitation(): PairingInvitation? {
        val text = secureStore.get(KEY_PENDING_INVITATION) ?: return null
        return runCatching {
            val json = JSONObject(text)
            PairingInvitation(json.getString("pairingId"), json.getString("vehicleId"), json.getString("secret"))
        }.getOrNull()
    }

    /**
     * push.remove runs in the background only when a vehicle was attached, with the session read
     * before the reset. The pending invitation goes with the account, while the stored vehicle ids
     * stay and are reused only for the same account.
     */
    private fun clearAccount() {
        val session = deviceSession
        val pushVehicle = push.detach()
        clearPresentationContext()
        if (pushVehicle != null) scope.launch { push.remove(pushVehicle, session) }
        secureStore.remove(KEY_ACCOUNT)
        secureStore.remove(KEY_PENDING_INVITATION)
        deviceSession = null
        pairingPollJob?.cancel()
        presenceJob?.cancel()
    }

    /**
     * The epoch is bumped first, so replies checked against the old value are dropped, including
     * those of jobs not cancelled here such as the agent ping and pairing poll. Account, pairing
     * phase and busy flags are left to the callers; scheduleContext receives the new epoch.
     */
    private fun clearPresentationContext() {
        presentationEpoch += 1
        locationJob?.cancel()
        locationChanging = false
        replacingConnection = false
        noticesJob?.cancel()
        commandHistoryJob?.cancel()
        commandHistoryJob = null
        pushSettingsJob?.cancel()
        pushRefreshJob?.cancel()
        pushRefreshJob = null
        pushRefreshPending = true
        WidgetUpdates.publish(app, null)
        cloudControlRequestId = null
        carlinkoGuard.reset()
        cloudControlJob?.cancel()
        lastForegroundLease = 0L
        carlinkoJob?.cancel()
        presenceJob?.cancel()
        deviceSession = null
        activeVehicleId = null
        setState(state.copy(
            vehicleState = VehicleState(),
            location = null,
            locationStatus = SectionLoadState(),
            cloudControlBusy = false,
            cloudControlError = null,
            cloudControlTimedOut = null,
            cloudCommandHistory = emptyList(),
            carlinko = null,
            notices = NoticePage(),
            noticesStatus = SectionLoadState(),
            commandHistory = CommandHistoryPage(),
            commandHistoryStatus = SectionLoadState(),
            pushSettings = PushSettingsState(),
            scheduleContext = presentationEpoch))
    }

    /**
     * All three must match: a reply for account A is dropped once account B is shown even if the
     * epoch has not moved.
     */
    internal fun presentationIsCurrent(epoch: Long, accountId: String?, vehicleId: String?): Boolean {
        return epoch == presentationEpoch &&
            state.account?.accountId == accountId &&
            activeVehicleId == vehicleId
    }

    /**
     * Returns false and does nothing unless the error is an ApiFailure that carlinkoAccessLost
     * classifies as lost access. Otherwise it resets the presentation, removes the push
     * registration in the background and returns to READY_FOR_INVITATION, keeping the account and
     * the stored vehicle ids.
     */
    internal fun clearRevokedPresentation(error: Throwable): Boolean {
        if (error !is ApiFailure || !carlinkoAccessLost(error.status, error.code)) return false
        val session = deviceSession
        val pushVehicle = push.detach()
        clearPresentationContext()
        if (pushVehicle != null) scope.launch { push.remove(pushVehicle, session) }
        setState(state.copy(
            pairingState = CompanionPairingUiState(phase = CompanionPairingPhase.READY_FOR_INVITATION),
            error = "Acesso ao veículo indisponível. Confirme o vínculo deste celular."
        ))
        return true
    }

    private fun showFailure(error: Throwable) {
        setState(state.copy(busy = false, error = friendlyMessage(error)))
    }

    /**
     * Known ApiFailure codes get fixed texts and other codes use the failure's own message.
     * UnknownHostException, ConnectException and SocketTimeoutException are IOException
     * subclasses, so any IOException gets the same network text.
     */
    internal fun friendlyMessage(error: Throwable): String {
        if (error is ApiFailure) return when (error.code) {
            "email_already_registered" -> "Este e-mail já possui conta. Use Entrar."
            "invalid_credentials" -> "E-mail ou senha inválidos."
            "invalid_pairing_secret" -> "Convite inválido. Confira o código da central."
            "pairing_expired" -> "O convite expirou."
            "rate_limit_exceeded" -> "Muitas tentativas. Aguarde alguns minutos."
            "trial_already_used" -> "O teste gratuito desta conta já foi utilizado."
            "device_not_found" -> "Este celular já foi desvinculado."
            else -> error.message
        }
        return when (error) {
            is UnknownHostException, is ConnectException, is SocketTimeoutException, is IOException ->
                "Não foi possível acessar o JConnect agora. O último estado conhecido foi preservado."
            else -> error.message ?: "Não foi possível concluir a operação."
        }
    }

    /**
     * Joins manufacturer and model, skipping blank parts, cuts the result to 80 characters and
     * falls back to a fixed name when nothing is left.
     */
    internal fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ")
            .take(80).ifBlank { "Celular Android" }
}
