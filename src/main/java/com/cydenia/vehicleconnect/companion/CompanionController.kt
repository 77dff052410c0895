package com.cydenia.vehicleconnect.companion

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CompanionController(context: Context) {
  internal val app = context.applicationContext
  /**
   * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs state
   * updates at once when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal val api = CompanionApi()
  internal val secureStore = SecureStore(app)
  internal val push = getCompanionPush(app)
  private var foreground = false

  private var presenceJob: Job? = null

  private var pushSettingsJob: Job? = null


  private var commandPollJob: Job? = null
  private var carScreenVisible = false
  private var carlinkoJob: Job? = null
  private var activeVehicleId: String? = null

  private var replacingConnection = false
  internal var locationChanging = false
  private var locationJob: Job? = null
  /**
   * Long-running work compares this epoch, through presentationIsCurrent,
   * before publishing its results.
   */
  internal var presentationEpoch = 0L
  private var cloudControlJob: Job? = null
  private var cloudControlRequestId: String? = null
  /** Keys used with the secure store. */
  companion object {
    const val KEY_ACCOUNT = "account_session"
    private const val KEY_PENDING_INVITATION = "pending_invitation"
    const val KEY_VEHICLE_ACCOUNT_ID = "vehicle_account_id"
    const val KEY_VEHICLE_ID = "vehicle_id"
  }
  internal var deviceSession: CompanionDeviceSession? = null
  private var noticesJob: Job? = null
  private var pushRefreshJob: Job? = null
  private var pairingPollJob: Job? = null
  private var commandHistoryJob: Job? = null
  private var lastForegroundLease = 0L
  private var pushRefreshPending = true
  private val carlinkoGuard = CarlinkoLoadGuard()

  private val stateHolder = mutableStateOf(CompanionUiModel())
  val state: CompanionUiModel
      get() = stateHolder.value
  internal fun setState(value: CompanionUiModel) {
      stateHolder.value = value
  }

  init {
    scope.launch {
      initialize()
    }
  }

  /** Serializes refreshes of the device session used by schedule requests. */
  private val scheduleSessionLock = Mutex()
  /**
   * Runs schedule requests with the current vehicle's device session and drops
   * their results once the account or vehicle is no longer current.
   */
  private val schedules = ScheduleApi { method, resource, body ->
    val epoch = presentationEpoch; val accountId = state.account?.accountId
    val session = deviceSession
    // Schedule calls fail with 401 unless signed in, holding a device session and fully paired.
    if (accountId == null || session == null || state.pairingState.phase !=
      CompanionPairingPhase.PAIRED) throw ApiFailure(
      401, "device_session_unavailable", "Sessão do veículo indisponível."
    )
    val active = scheduleSessionLock.withLock {
      if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
        throw kotlinx.coroutines.CancellationException()
      // Re-read under the lock, since a request that waited here may find a session another
      // request just refreshed.
      val cached = deviceSession
      val reusable = cached?.takeIf {
        it.vehicleId == session.vehicleId &&
          Instant.now().isBefore(it.expiresAt.minusSeconds(15))
      }
      val value = reusable ?: withContext(Dispatchers.IO) {
        loadDeviceSession(this@CompanionController, session)
      }
      // The load above suspends, so the account or vehicle may have changed; a stale session is
      // never stored.
      if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
        throw kotlinx.coroutines.CancellationException()
      deviceSession = value
      value
    }
    if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
      throw kotlinx.coroutines.CancellationException()
    withContext(Dispatchers.IO) {
      sendScheduleRequest(this@CompanionController, method, resource, body, active)
    }.also {
      // A reply arriving after the account or vehicle changed is dropped by cancelling instead of
      // being returned.
      if (!presentationIsCurrent(epoch, accountId, session.vehicleId))
        throw kotlinx.coroutines.CancellationException()
    }
  }

  fun setForeground(value: Boolean) {
    // Repeated calls with the same value are ignored, so the work below runs once per change.
    if (foreground == value) return
    foreground = value
    if (value) {
      pushRefreshPending = true; activeVehicleId?.let(::connectPresence)
      return
    }
    if (carScreenVisible && state.carlinko?.isRunning() == true)
      carlinko(CarlinkoCommand("foreground_off"))
    presenceJob?.cancel()
    // The carlinko job is cancelled and loading cleared only when the guard reports a refresh was
    // in flight.
    if (carlinkoGuard.cancelRefresh()) {
      carlinkoJob?.cancel(); setState(
        state.copy(carlinkoFullLocationLoading = false)
      )
    }
  }
  fun register(displayName: String, email: String, password: String) {
    authenticate(displayName, email, password, register = true)
  }

  fun login(email: String, password: String) {
    authenticate("", email, password, register = false)
  }

  fun logout() {
    val account = state.account
    val session = deviceSession
    // Account, session and push vehicle are captured before anything is cleared so the remote
    // cleanup below still has them.
    val pushVehicle = push.detach()
    secureStore.remove(KEY_ACCOUNT)
    // A navegação sai do contexto do carro antes da rede.
    clearPresentationContext()
    scope.launch {
      setState(
        state.copy(
          accountBusy = true,
          error = null
        )
      )
      push.remove(pushVehicle, session)
      if (account != null) {
        // A failed remote logout is ignored; local sign-out still completes.
        runCatching { withContext(Dispatchers.IO) { logoutRemote(account) } }
      }
      clearAccount()
      commandPollJob?.cancel()
      setState(
        state.copy(
          account = null,
          pairingState = CompanionPairingUiState(CompanionPairingPhase.READY_FOR_LOGIN),
          vehicleState = VehicleState(),
          accountStatus = null,
          accountBusy = false,
          subscriptionTier = "FREE",
          carlinko = null,
          carlinkoFullLocationLoading = false,
          selectedMotorcycleId = null
        )
      )
    }
  }
}
