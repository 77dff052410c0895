/*
 * Builds the car-account screen as a single LazyColumn whose items depend on state. A null state
 * means the connection is still being queried, and status "disconnected" means not connected. The
 * caller owns every MutableState, so form text, the region choice, consent and the toggles outlive
 * recompositions, and this function only reads and writes them. Connection changes leave only as
 * CarlinkoCommand values passed to onCommand. reconnectState and showReadingsState are purely
 * local switches.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors

/**
 * Body of the car-account screen. With no connection, or while the user changes account, it shows
 * the login form (email, password, region, session consent, "Conectar"). Once connected it lists
 * the account's vehicles for selection, the sync and validation actions, the technical details
 * and "Desconectar". Every action goes out through onCommand; turning automatic sync on only
 * raises confirmSyncState, whose consent dialog the screen shows.
 */
@Composable
internal fun CarlinkoConnectionBody(
    padding: PaddingValues,
    state: CarlinkoConnectionState?,
    busy: Boolean,
    error: String?,
    onCommand: (CarlinkoCommand) -> Unit,
    regions: LinkedHashMap<String, String>,
    reconnectState: MutableState<Boolean>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    regionMenuState: MutableState<Boolean>,
    regionState: MutableState<String>,
    sessionConsentState: MutableState<Boolean>,
    confirmSyncState: MutableState<Boolean>,
    showReadingsState: MutableState<Boolean>,
) {
    val colors = LocalJConnectColors.current
    // The same instant feeds every time-dependent label and validation.activeAt, so they all agree
    // within one composition.
    val now = controlClock(15_000L)
    // A null state counts as not connected, so while loading the login form appears under
    // "Consultando a conexão…".
    val connected = state != null && state.status != "disconnected"
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    when {
                        state == null -> "Consultando a conexão…"
                        // An unknown region code is shown raw, e.g. "br" missing from regions
                        // gives "CarLinko · br".
                        connected -> "CarLinko · ${regions[state.region] ?: state.region}"
                        else -> "CarLinko · não conectada"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                state?.let {
                    Text(it.dataLabel(now), color = colors.muted, fontSize = 14.sp)
                    // The data label appears for any known state; the remote and update labels
                    // only when connected.
                    if (connected) {
                        Text(it.remoteLabel(now), color = colors.muted, fontSize = 14.sp)
                        Text(it.updateSummary(now), color = colors.muted, fontSize = 14.sp)
                    }
                }
            }
        }
        // The screen error and the state's own error are separate items, so both can show at once.
        error?.let { item { Text(it, color = colors.warning, fontSize = 13.sp) } }
        state?.error?.let { item { Text(it, color = colors.warning, fontSize = 13.sp) } }

        // The form replaces the whole connected view, and return@LazyColumn stops building the
        // rest, so nothing below appears while the form is up.
        if (!connected || reconnectState.value) {
            item { ModelSectionLabel("Conta dedicada ao JConnect") }
            item {
                OutlinedTextField(
                    emailState.value,
                    { emailState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            }
            item {
                OutlinedTextField(
                    passwordState.value,
                    { passwordState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Senha") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
            // Each helper's result is invoked with the item's LazyItemScope.
            item { CarlinkoConnectionRegionMenu(busy, regionMenuState, regions, regionState)(this) }
            item { CarlinkoConnectionSessionConsent(busy, sessionConsentState)(this) }
            item {
                CarlinkoConnectionConnectButton(
                    busy, onCommand, emailState, passwordState, sessionConsentState, regionState,
                )(this)
            }
            // Cancel exists only when an account is already connected; it just clears
            // reconnectState, so no command is sent and typed text is kept.
            if (connected) {
                item {
                    TextButton({ reconnectState.value = false }, enabled = !busy) { Text("Cancelar troca de conta") }
                }
            }
            return@LazyColumn
        }
        // connected implies a state from here on.
        val current = state!!

        // Items are keyed by choice id; LazyColumn requires these keys to be unique, so duplicate
        // ids would throw.
        if (current.choices.isNotEmpty()) {
            item { ModelSectionLabel("Veículo") }
            current.choices.forEach { choice ->
                item(key = choice.id) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !busy && current.selected != choice.id) {
                                onCommand(CarlinkoCommand("select", choice = choice.id))
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = current.selected == choice.id,
                            onClick = { onCommand(CarlinkoCommand("select", choice = choice.id)) },
                            enabled = !busy && current.selected != choice.id,
                        )
                        Text(choice.label, modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // Readings, sync and test actions appear only once a vehicle is selected.
        if (current.selected != null) {
            item { ModelSectionLabel("Leituras") }
            item {
                // Any syncMode other than "automatic" is shown as paused.
                val automatic = current.syncMode == "automatic"
                // The switch stays usable when already automatic, so it can always be turned off,
                // but turning it on requires canEnableAutomaticSync; busy disables both
                // directions.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Atualização automática", fontWeight = FontWeight.Medium)
                        Text(
                            if (automatic) "A cada 30 s com o app aberto" else "Pausada",
                            color = colors.muted,
                            fontSize = 13.sp,
                        )
                    }
                    // Turning on waits for consent; turning off is sent at once.
                    Switch(
                        checked = automatic,
                        onCheckedChange = { checked ->
                            if (checked) confirmSyncState.value = true
                            else onCommand(CarlinkoCommand("disable_sync"))
                        },
                        enabled = !busy && (automatic || current.canEnableAutomaticSync()),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onAccent,
                            checkedTrackColor = colors.accent,
                            uncheckedTrackColor = colors.surfaceMuted,
                            uncheckedBorderColor = colors.line,
                        ),
                    )
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // While running only "Pausar teste" shows; otherwise "Iniciar teste" is
                    // enabled only for ready, paused or expired, so another status shows it
                    // disabled.
                    if (current.status == "running") {
                        ModelActionButton(
                            "Pausar teste",
                            modifier = Modifier.weight(1f),
                            primary = false,
                            enabled = !busy,
                            onClick = { onCommand(CarlinkoCommand("pause")) },
                        )
                    } else {
                        ModelActionButton(
                            "Iniciar teste",
                            modifier = Modifier.weight(1f),
                            enabled = !busy && current.status in setOf("ready", "paused", "expired"),
                            onClick = { onCommand(CarlinkoCommand("start")) },
                        )
                    }
                    // Refreshing capabilities is allowed in every status, gated only by busy.
                    ModelActionButton(
                        "Atualizar funções",
                        modifier = Modifier.weight(1f),
                        primary = false,
                        enabled = !busy,
                        onClick = { onCommand(CarlinkoCommand("refresh_capabilities")) },
                    )
                }
            }
            // The test-session block appears only when validation is available, and activeAt(now)
            // chooses between the end and start actions.
            val validation = current.controls.validation
            if (validation.available) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        ModelSectionLabel("Sessão de testes no carro")
                        if (validation.activeAt(now)) {
                            // An active session with no expiresAt shows "--" as its end time.
                            Text(
                                "Ativa até ${validation.expiresAt?.let { CLOUD_TIME.format(it) } ?: "--"}",
                                color = colors.muted,
                                fontSize = 13.sp,
                            )
                            ModelActionButton(
                                "Encerrar sessão de testes",
                                modifier = Modifier.fillMaxWidth(),
                                primary = false,
                                enabled = !busy,
                                onClick = { onCommand(CarlinkoCommand("validation_end")) },
                            )
                        } else {
                            Text(
                                "Use apenas junto ao carro estacionado.",
                                color = colors.muted,
                                fontSize = 13.sp,
                            )
                            ModelActionButton(
                                "Iniciar sessão de testes",
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                                onClick = { onCommand(CarlinkoCommand("validation_start")) },
                            )
                        }
                    }
                }
            }
        }

        item {
            // Toggling details is local only and is not blocked by busy.
            TextButton({ showReadingsState.value = !showReadingsState.value }) {
                Text(if (showReadingsState.value) "Ocultar detalhes técnicos" else "Mostrar detalhes técnicos")
            }
        }
        if (showReadingsState.value) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // listOfNotNull drops every absent entry, so only known timestamps and codes
                    // are listed.
                    listOfNotNull(
                        "Estado: ${current.status} · ${current.syncMode}",
                        current.consultationLabel(),
                        current.lastAttemptAt?.let { "Última tentativa: ${connectionTime(it)}" },
                        current.nextPollAt?.let { "Próxima consulta: ${connectionTime(it)}" },
                        current.expiresAt?.let { "Teste até: ${connectionTime(it)}" },
                        current.errorCode?.let { "Código: $it" },
                    ).forEach { Text(it, color = colors.muted, fontSize = 13.sp) }
                    // Each visible reading with the time it was read.
                    current.visibleValues(now).forEach {
                        // Each reading comes from visibleValues at the same now, followed by its
                        // own consultation label.
                        Text("${it.label} · ${it.consultationLabel()}", color = colors.muted, fontSize = 13.sp)
                    }
                }
            }
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Sets reconnectState only: the account stays connected, so on the next
                // composition the form shows together with "Cancelar troca de conta".
                ModelActionButton(
                    "Trocar conta",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    enabled = !busy,
                    onClick = { reconnectState.value = true },
                )
                // The connected view stays until a new state arrives with status "disconnected".
                ModelActionButton(
                    "Desconectar",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    enabled = !busy,
                    onClick = { onCommand(CarlinkoCommand("disconnect")) },
                )
            }
        }
    }
}
