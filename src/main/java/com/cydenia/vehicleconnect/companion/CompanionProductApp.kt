/*
 * Chooses the screen from the pairing phase. The backend phases show at most a retry button, the
 * login phase shows the account form, and the invitation phases show the pairing form. Once
 * paired, every callback goes to PairedProduct. A shared now state ticks every 15 s; it both
 * evaluates pairingState.at and is passed as a state to PairedProduct. All gate screens share
 * GateColumn, and the forms keep their field text locally, emitting it only through callbacks.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.JConnectTheme
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * The whole app below MainActivity: the gate (backend check, login or sign-up, pairing) by the pairing phase,
 * and once paired the product. The parameters keep CompanionApp's order, since it passes them by position.
 */
@Composable
internal fun CompanionProductApp(
    model: CompanionUiModel,
    onRegister: (String, String, String) -> Unit,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    onClaim: (String) -> Unit,
    onRetry: () -> Unit,
    onRefreshOverview: () -> Unit,
    onLoadActivity: () -> Unit,
    onLoadAccount: () -> Unit,
    onLoadMoreHistory: () -> Unit,
    onRevokeDevice: (String) -> Unit,
    onAgentPing: () -> Unit,
    onUpdateVehiclePresentation: (String) -> Unit,
    onCarlinko: (CarlinkoCommand) -> Unit,
    initialInvitation: String,
    onCloudControl: (CloudControlIntent) -> Unit,
    comfortProfileActions: ComfortProfileActions?,
    launch: CompanionLaunch?,
    onLaunchHandled: () -> Unit,
    locationActions: LocationActions,
    onLoadMoreNotices: () -> Unit,
    onLoadMoreCommands: () -> Unit,
    pushPermission: PushPermissionUi,
    pushActions: PushSettingsActions,
    scheduleApi: ScheduleApi?,
) = JConnectTheme {
    val colors = LocalJConnectColors.current
    // Passed to PairedProduct as the state itself, not its value, so it can read each later tick.
    val now = remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once and runs until this leaves composition; the first
    // update lands 15 s after the start.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            now.value = Instant.now()
        }
    }
    // The phase is recomputed from pairingState at the current tick, so it can change every 15 s
    // without any new model data.
    val pairing = model.pairingState.at(now.value.toEpochMilli())
    Surface(Modifier.fillMaxSize(), color = colors.canvas, contentColor = colors.text) {
        when (pairing.phase) {
            CompanionPairingPhase.BACKEND_CHECKING,
            CompanionPairingPhase.BACKEND_OFFLINE -> GateColumn(pairing, model.error) {
                // While checking, only the headline and detail show; retry appears only when the
                // backend is offline.
                if (pairing.phase == CompanionPairingPhase.BACKEND_OFFLINE) {
                    ModelActionButton("Tentar novamente", Modifier.fillMaxWidth(), enabled = !model.busy, onClick = onRetry)
                }
            }
            CompanionPairingPhase.READY_FOR_LOGIN -> GateColumn(pairing, model.error) {
                AccountForm(model.busy, onLogin, onRegister)
            }
            CompanionPairingPhase.READY_FOR_INVITATION,
            CompanionPairingPhase.CLAIMING,
            CompanionPairingPhase.AWAITING_CAR_CONFIRMATION,
            CompanionPairingPhase.EXPIRED -> GateColumn(pairing, model.error) {
                PairingForm(model, pairing, initialInvitation, onClaim, onLogout)
            }
            // Arguments are positional, so their order must match PairedProduct's parameter list.
            CompanionPairingPhase.PAIRED -> PairedProduct(
                model, now, onLogout, onRefreshOverview, onLoadActivity, onLoadAccount, onLoadMoreHistory,
                onRevokeDevice, onAgentPing, onUpdateVehiclePresentation, onCarlinko, onCloudControl,
                comfortProfileActions, launch, onLaunchHandled, locationActions, onLoadMoreNotices,
                onLoadMoreCommands, pushPermission, pushActions, scheduleApi,
            )
        }
    }
}

@Composable
private fun GateColumn(
    pairing: CompanionPairingUiState,
    error: String?,
    content: @Composable () -> Unit,
) {
    val colors = LocalJConnectColors.current
    // The safe-drawing padding keeps content clear of the system bars, and scrolling keeps the
    // forms reachable on short screens.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(pairing.headline(), fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text(pairing.detail(), color = colors.muted, fontSize = 15.sp)
        error?.let { Text(it, color = colors.warning, fontSize = 14.sp) }
        content()
    }
}

@Composable
private fun AccountForm(
    busy: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
) {
    // Mode, name and email survive recreation through rememberSaveable; the password uses plain
    // remember, so it is not saved and comes back empty.
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    if (creating) {
        // The name field hides outside sign-up mode but keeps its value when the user switches
        // back.
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
    }
    OutlinedTextField(
        email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Senha") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    // Fields are sent as typed; nothing here rejects blank values.
    ModelActionButton(if (creating) "Criar conta" else "Entrar", Modifier.fillMaxWidth(), enabled = !busy) {
        if (creating) onRegister(name, email, password) else onLogin(email, password)
    }
    TextButton({ creating = !creating }, enabled = !busy) {
        Text(if (creating) "Já tenho conta" else "Criar uma conta")
    }
}

@Composable
private fun PairingForm(
    model: CompanionUiModel,
    pairing: CompanionPairingUiState,
    initialInvitation: String,
    onClaim: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val colors = LocalJConnectColors.current
    // Keyed on initialInvitation, so a new invitation from the caller replaces the field, while
    // user edits persist otherwise.
    var invitation by rememberSaveable(initialInvitation) { mutableStateOf(initialInvitation) }
    // Editing and validating both need a phase that accepts an invitation and no request in
    // progress.
    val editable = pairing.canEnterInvitation() && !model.busy
    OutlinedTextField(
        invitation, { invitation = it }, Modifier.fillMaxWidth(), enabled = editable,
        label = { Text("Convite do carro") }, singleLine = true,
    )
    ModelActionButton("Validar convite", Modifier.fillMaxWidth(), enabled = editable && invitation.isNotBlank()) {
        onClaim(invitation)
    }
    if (pairing.phase == CompanionPairingPhase.AWAITING_CAR_CONFIRMATION) {
        // The fingerprint shows only while waiting for the car to confirm.
        Text("Impressão digital deste celular: ${model.identityFingerprint}", color = colors.muted, fontSize = 14.sp)
        pairing.expiresAtEpochMillis?.let {
            // Only HH:mm in the device zone is shown, so an expiry on another day shows just its
            // hour.
            val time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it))
            Text("O convite vale até $time.", color = colors.muted, fontSize = 14.sp)
        }
    }
    // The account email appears only once the model knows the account.
    model.account?.let { Text("Conta: ${it.email}", color = colors.muted, fontSize = 14.sp) }
    ModelActionButton("Sair", Modifier.fillMaxWidth(), primary = false, enabled = !model.busy, onClick = onLogout)
}
