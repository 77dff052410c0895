/*
 * Builds the companion app's settings screen as lazy-list items in three carded groups: car
 * connection, preferences and account. settingsItems reads CompanionUiModel to derive the paired,
 * connected and automatic flags. It sends every user action out through its callbacks instead of
 * changing the model. Its only local state is confirmSync, which shows a consent dialog before
 * "enable_sync" is sent. SettingsRow adds a click handler and chevron to SettingsRowContent, while
 * SettingsGroup and SettingsDivider supply the card frame and separators, all drawing colors from
 * LocalJConnectColors.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors

// Configurações ------------------------------------------------------------

@Composable
fun SettingsGroup(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Puts the section label above the card with 10 dp between them; the caller's content runs
    // inside a plain Column, so rows and dividers stack in the order they are emitted.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ModelSectionLabel(title)
        ModelCard(LocalJConnectColors.current) {
            Column { content() }
        }
    }
}

/**
 * Adds three list items, one per group. The model is only read here; connection changes leave
 * through onConnection as CarlinkoCommand("enable_sync") or CarlinkoCommand("disable_sync").
 */
fun LazyListScope.settingsItems(
    model: CompanionUiModel,
    pressureUnit: PressureUnit,
    onDetail: (ProductDetail) -> Unit,
    onConnections: () -> Unit,
    onConnection: (CarlinkoCommand) -> Unit,
    onLogout: () -> Unit,
) {
    item {
        val cloud = model.carlinko
        val paired = model.pairingState.phase == CompanionPairingPhase.PAIRED
        // Remembered inside this list item, so the pending-consent flag survives recomposition of
        // the item but is not part of the model.
        var confirmSync by remember { mutableStateOf(false) }
        // All four conditions must hold; for example, paired with cloud.enabled true but selected
        // null still counts as not connected.
        val connected = paired && cloud != null && cloud.enabled && cloud.selected != null
        // Automatic sync shows as on only while connected, in "automatic" mode and with
        // isRunning() true. The switch's checked state follows this value.
        val automatic = connected && cloud?.syncMode == "automatic" && cloud.isRunning()
        SettingsGroup("Conexão com o carro") {
            // The row is clickable only once paired, so before pairing it shows the pairing prompt
            // but ignores taps.
            SettingsRow(
                title = "Conta do carro",
                subtitle = when {
                    // Order matters here: a rejected authentication or session shows the reconnect
                    // prompt before the plain connected label.
                    connected && (cloud?.errorCode in setOf("authentication_rejected", "session_rejected")) -> "Reconectar CarLinko"
                    connected -> "CarLinko · conectada"
                    paired -> "CarLinko · não conectada"
                    else -> "Pareie o celular com o carro"
                },
                icon = R.drawable.ms_link,
                enabled = paired,
                onClick = onConnections,
            )
            SettingsDivider()
            // Uses SettingsRowContent directly, without a clickable modifier, so only the switch
            // reacts to touch. The switch is enabled only when connected, not carlinkoBusy and
            // isRunning() is true. Switching on only sets confirmSync, while switching off sends
            // "disable_sync" at once.
            SettingsRowContent(
                "Atualização automática",
                subtitle = when {
                    // automatic is checked before status "running", so the running-test subtitle
                    // appears only while automatic sync is off; if neither holds, the row reads as
                    // paused.
                    automatic -> "A cada 30 s com o app aberto"
                    cloud?.status == "running" -> "Teste de conexão em andamento"
                    else -> "Pausada"
                },
                icon = R.drawable.ms_sync,
                trailing = {
                    val colors = LocalJConnectColors.current
                    val disabledReason = when {
                        // Computed on every recomposition, even while the switch is enabled,
                        // because the content description always uses it.
                        !paired -> "Pareie o celular com o carro para ativar"
                        // Once connected, the text is the vehicle presence label, not a reason. It
                        // also feeds the content description below.
                        connected -> "CarLinko · ${model.vehicleState.presenceLabel()}"
                        else -> "Conecte uma conta do carro compatível"
                    }
                    Switch(
                        checked = automatic,
                        enabled = connected && !model.carlinkoBusy && cloud?.isRunning() == true,
                        onCheckedChange = { checked ->
                            if (checked) confirmSync = true
                            else onConnection(CarlinkoCommand("disable_sync"))
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onAccent,
                            checkedTrackColor = colors.accent,
                            checkedBorderColor = colors.accent,
                            uncheckedThumbColor = colors.muted,
                            uncheckedTrackColor = colors.surfaceMuted,
                            uncheckedBorderColor = colors.line,
                            disabledCheckedThumbColor = colors.subtle,
                            disabledCheckedTrackColor = colors.line,
                            disabledUncheckedThumbColor = colors.subtle,
                            disabledUncheckedTrackColor = colors.surfaceMuted,
                        ),
                        modifier = Modifier.semantics {
                            contentDescription =
                                "Atualização automática da conexão CarLinko. $disabledReason"
                            // Branch order matters: a state not connected reads the disabled reason
                            // first, then a running test, before the on state.
                            stateDescription = when {
                                // Worked case: connected with status "running" and automatic also
                                // true reads the suspended-test message, never "Ativada".
                                !connected -> disabledReason
                                cloud?.status == "running" -> "Teste em andamento. Atualização automática suspensa para não reiniciar o teste."
                                automatic -> "Ativada. Atualiza a cada 30 segundos com o app aberto."
                                else -> "Desativada"
                            }
                        },
                    )
                },
            )
            SettingsDivider()
            SettingsRow(
                "Central do carro",
                model.vehicleState.presenceLabel(),
                R.drawable.ms_directions_car,
                onClick = { onDetail(ProductDetail.CENTRAL) },
            )
        }
        // Shows carlinkoError below the group in the warning color; this text is separate from
        // cloud.errorCode, which only picks the account row subtitle.
        model.carlinkoError?.let {
            Text(it, color = LocalJConnectColors.current.warning, fontSize = 13.sp)
        }
        // Dismissing only clears the flag and sends nothing. Confirming clears it first and then
        // sends "enable_sync". The dialog's enabled test uses canEnableAutomaticSync() on a
        // possibly null cloud and does not require connected, unlike the switch.
        if (confirmSync) {
            SyncConsentDialog(
                onDismiss = { confirmSync = false },
                enabled = paired && !model.carlinkoBusy && cloud.canEnableAutomaticSync(),
            ) {
                confirmSync = false
                onConnection(CarlinkoCommand("enable_sync"))
            }
        }
    }
    item {
        SettingsGroup("Preferências") {
            // Only the pressure unit varies in this summary; distance and temperature are fixed
            // text.
            SettingsRow(
                "Unidades",
                "km · ${pressureUnit.label} · °C",
                R.drawable.ms_straighten,
                onClick = { onDetail(ProductDetail.UNITS) },
            )
            SettingsDivider()
            SettingsRow("Avisos", icon = R.drawable.ms_notifications) {
                onDetail(ProductDetail.NOTICES)
            }
        }
    }
    item {
        SettingsGroup("Conta") {
            SettingsRow(
                "Aparelhos",
                when (val count = model.vehicleState.devices.size) {
                    0 -> null
                    1 -> "1 conectado"
                    else -> "$count conectados"
                },
                R.drawable.ms_smartphone,
                onClick = { onDetail(ProductDetail.DEVICES) },
            )
            SettingsDivider()
            SettingsRow("Sobre o app", "Versão 0.24.0", R.drawable.ms_info) {
                onDetail(ProductDetail.ABOUT)
            }
            SettingsDivider()
            // Logout is gated on model.busy, not carlinkoBusy, so a running connection command
            // does not block it.
            SettingsRow("Sair", icon = R.drawable.ms_logout, enabled = !model.busy, onClick = onLogout)
        }
    }
}

/**
 * The same enabled flag drives both the clickable modifier and the dimmed styling, so a disabled
 * row looks inactive and ignores taps; the chevron is always shown.
 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    icon: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = LocalJConnectColors.current
    SettingsRowContent(
        title,
        subtitle,
        icon,
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        enabled = enabled,
        trailing = { ModelIcon(R.drawable.ms_chevron_right, tint = colors.subtle, size = 22.dp) },
    )
}

@Composable
private fun SettingsRowContent(
    title: String,
    subtitle: String?,
    icon: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit,
) {
    val colors = LocalJConnectColors.current
    // Minimum height is 54 dp, so rows without a subtitle keep the same touch height as two-line
    // rows.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .padding(horizontal = 17.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // enabled dims only the icon and title; the subtitle keeps the muted color either way.
        ModelIcon(icon, tint = if (enabled) colors.muted else colors.subtle, size = 22.dp)
        // weight(1f) lets the text column take the leftover width, which pushes trailing content
        // to the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) colors.text else colors.subtle,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // A null subtitle omits the second line entirely instead of drawing empty text.
            subtitle?.let { Text(it, color = colors.muted, fontSize = 13.sp) }
        }
        trailing()
    }
}

@Composable
fun SettingsDivider() {
    // Uses the theme's line color so separators match the switch's unchecked border.
    HorizontalDivider(color = LocalJConnectColors.current.line)
}
