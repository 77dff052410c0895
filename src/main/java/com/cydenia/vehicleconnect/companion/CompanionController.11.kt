package com.cydenia.vehicleconnect.companion

import android.content.Context
import android.os.Build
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Companion-pairing state holder. It loads sections into the vehicle state,
// persists and restores the account session and pending invitation, tears down
// the presentation when the account or access is lost, and turns failures into
// user-facing messages.
class CompanionController(appContext: Context) {
    private var activeVehicleId: String? = null
    private var carlinkoJob: Job? = null
    private var cloudControlJob: Job? = null
    private var cloudControlRequestId: String? = null
    private var commandHistoryJob: Job? = null
    internal var deviceSession: CompanionDeviceSession? = null
    private var lastForegroundLease = 0L
    internal var locationChanging = false
    private var locationJob: Job? = null
    private var noticesJob: Job? = null
    private var pairingPollJob: Job? = null
    private var presenceJob: Job? = null
    internal var presentationEpoch = 0L
    private var pushRefreshJob: Job? = null
    private var pushSettingsJob: Job? = null
    private var replacingConnection = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val app = appContext.applicationContext
    internal val secureStore = SecureStore(app)
    internal val push = CompanionPush(app)
    private var pushRefreshPending = false
    private val carlinkoGuard = CarlinkoLoadGuard()
    val schedules = ScheduleApi(app)

    /**
     * The epoch is captured before the request, and results are applied only if it is still the
     * same when they arrive.
     */
    internal suspend fun <T> loadSection(request: () -> T, success: (VehicleState, T) -> VehicleState, failure: (VehicleState, String) -> VehicleState) {
        // Results that arrive after the presentation changed are dropped.
        val epoch = presentationEpoch
        // runCatching also catches coroutine cancellation, so the failure branch rethrows it
        // instead of reporting a cancelled load as a section error.
        runCatching { withContext(Dispatchers.IO) { request() } }
            .onSuccess { value -> if (epoch == presentationEpoch) updateVehicleState { success(it, value) } }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // An access-lost failure tears down the whole presentation and shows the pairing
                // prompt instead of recording a per-section error.
                if (epoch == presentationEpoch && !clearRevokedPresentation(error)) {
                    updateVehicleState { failure(it, friendlyMessage(error)) }
                }
            }
    }

    internal fun updateVehicleState(transform: (VehicleState) -> VehicleState) {
        setState(getState().copy(vehicleState = transform(getState().vehicleState)))
    }

    /**
     * expiresAt is written with Instant.toString so that Instant.parse in restoreAccount can read
     * it back.
     */
    private fun persistAccount(account: AccountSession) {
        secureStore.put("account_session", JSONObject()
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
     * Missing fields, malformed JSON, an unparseable expiry or an expired session all yield null;
     * the stored value is left in place.
     */
    private fun restoreAccount(): AccountSession? {
        val text = secureStore.get("account_session") ?: return null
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

    private fun persistInvitation(invitation: PairingInvitation) {
        secureStore.put("pending_invitation", JSONObject()
            .put("pairingId", invitation.pairingId)
            .put("vehicleId", invitation.vehicleId)
            .put("secret", invitation.secret)
            .toString())
    }

    /**
     * A malformed or incomplete stored invitation yields null rather than throwing.
     */
    private fun restoreInvitation(): PairingInvitation? {
        val text = secureStore.get("pending_invitation") ?: return null
        return runCatching {
            val json = JSONObject(text)
            PairingInvitation(json.getString("pairingId"), json.getString("vehicleId"), json.getString("secret"))
        }.getOrNull()
    }

    private fun clearAccount() {
        // The device session is read before clearPresentationContext sets it to null, so the
        // launched push removal still receives the old session.
        val session = deviceSession
        val pushVehicle = push.detach()
        clearPresentationContext()
        if (pushVehicle != null) scope.launch { push.remove(pushVehicle, session) }
        secureStore.remove("account_session")
        secureStore.remove("pending_invitation")
        deviceSession = null
        pairingPollJob?.cancel()
        presenceJob?.cancel()
    }

    private fun clearPresentationContext() {
        // Raising the epoch makes every load and presentationIsCurrent check started before this
        // point stale, so their late results are dropped.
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
        // The state copy carries the new epoch so observers can tell which presentation it belongs
        // to.
        setState(getState().copy(
            vehicleState = VehicleState(),
            locationPolicy = null,
            locationChanging = false,
            locationMessage = null,
            completeLocationAvailability = false,
            cloudControl = null,
            carlinko = null,
            notices = emptyList(),
            noticesError = null,
            noticesLoadState = SectionLoadState(),
            noticePage = NoticePage(),
            noticeLoadState = SectionLoadState(),
            noticeReadError = null,
            commandHistory = CommandHistoryPage(),
            commandHistoryLoadState = SectionLoadState(),
            pushSettings = PushSettingsState(),
            presentationEpoch = presentationEpoch))
    }

    internal fun presentationIsCurrent(epoch: Long, accountId: String?, vehicleId: String?): Boolean {
        return epoch == presentationEpoch &&
            getState().account?.accountId == accountId &&
            activeVehicleId == vehicleId
    }

    internal fun clearRevokedPresentation(error: Throwable): Boolean {
        // Only an ApiFailure that carlinkoAccessLost accepts is handled here; any other error
        // returns false and stays with the caller.
        if (error !is ApiFailure || !carlinkoAccessLost(error.status, error.code)) return false
        val session = deviceSession
        val pushVehicle = push.detach()
        clearPresentationContext()
        // Removal runs on the controller scope after the local state is already cleared, so the UI
        // does not wait for it.
        if (pushVehicle != null) scope.launch { push.remove(pushVehicle, session) }
        setState(getState().copy(
            pairing = CompanionPairingUiState(phase = CompanionPairingPhase.READY_FOR_INVITATION),
            error = "Acesso ao veículo indisponível. Confirme o vínculo deste celular."
        ))
        return true
    }

    private fun showFailure(error: Throwable) {
        setState(getState().copy(busy = false, error = friendlyMessage(error)))
    }

    internal fun friendlyMessage(error: Throwable): String {
        // Codes not listed fall back to the failure's own message.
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
        // Any IOException, the listed network errors included, maps to the offline message that
        // says the last known state was kept.
        return when (error) {
            is UnknownHostException, is ConnectException, is SocketTimeoutException, is IOException ->
                "Não foi possível acessar o JConnect agora. O último estado conhecido foi preservado."
            else -> error.message ?: "Não foi possível concluir a operação."
        }
    }

    /**
     * A blank manufacturer or model is skipped, so only the other is used; the result is capped at
     * 80 characters, with a default when both are blank.
     */
    internal fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ")
            .take(80).ifBlank { "Celular Android" }

    companion object
}
