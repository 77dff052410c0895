/*
 * Turns a JSON status payload into a CarlinkoConnectionState, maps error codes to Portuguese
 * messages, and shows the full-screen connection dialog. The screen keeps the form fields and
 * dialog flags as remembered state and passes them to CarlinkoConnectionScreenContent, which edits
 * them. On entry the screen sends a "refresh" command. The consent dialog sends "enable_sync" only
 * when canEnableAutomaticSync allows it. connectionTime formats the payload's timestamps for
 * display.
 */
package com.cydenia.vehicleconnect.companion

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/**
 * Missing keys fall back to defaults: enabled becomes false, region "sam" and syncMode "pilot".
 * The error code is kept twice, once raw as errorCode and once as the translated message in error,
 * so both are null or both are set.
 */
fun JSONObject.toCarlinkoConnection(): CarlinkoConnectionState {
    val choices = optJSONArray("choices")
    val values = optJSONArray("observations")
    return CarlinkoConnectionState(
        enabled = optBoolean("enabled"), status = optString("state"),
        region = optString("region", "sam"),

        // Payload lists are capped: 20 vehicle choices, 64 observations.
        choices = buildList {
            // When "choices" is absent the count is zero, so the `!!` below never runs on null.
            // With 30 entries only the first 20 are read. A malformed entry makes getJSONObject or
            // getString throw, which fails the whole conversion.
            repeat((choices?.length() ?: 0).coerceAtMost(20)) { index ->
                val choice = choices!!.getJSONObject(index)
                add(CloudVehicleChoice(choice.getString("id"), choice.getString("label")))
            }
        },
        selected = optionalCloudString("selectedChoice"), expiresAt = optionalCloudString("expiresAt"),
        lastPollAt = optionalCloudString("lastPollAt"), online = opt("online") as? Boolean,
        values = buildList {
            repeat((values?.length() ?: 0).coerceAtMost(64)) { index ->
                val value = values?.optJSONObject(index)?.toCloudValue()
                if (value != null) add(value)
            }
        }.distinctBy(CloudValue::field),

        error = optionalCloudString("errorCode")?.let { carlinkoError(it) },
        syncMode = optString("syncMode", "pilot"), lastAttemptAt = optionalCloudString("lastAttemptAt"),
        nextPollAt = optionalCloudString("nextPollAt"), errorCode = optionalCloudString("errorCode"),
        controls = optJSONObject("controls")?.toCloudControls() ?: CloudControlState(),
        locationEnabled = optBoolean("locationEnabled"))

}

/**
 * Any unknown code falls through to the generic reconnect message. "unsupported_payload" and
 * "invalid_response" share one text.
 */
fun carlinkoError(code: String) = when (code) {
    "rate_limited" -> "CarLinko limitou as consultas. A sincronização foi pausada."
    "connection_failed" -> "Não foi possível consultar o carro. Os últimos dados foram preservados."
    "unsupported_payload" -> "Não foi possível ler os dados do carro. A sincronização foi pausada."
    "session_rejected", "authentication_rejected" -> "Sessão recusada. A sincronização foi pausada. Reconecte usando a conta dedicada ao JConnect."

    "invalid_response" -> "Não foi possível ler os dados do carro. A sincronização foi pausada."
    "no_vehicles" -> "Nenhum veículo foi encontrado nesta conta e região."

    else -> "A conexão foi interrompida. Reconecte sua conta."
}

@Composable
fun CarlinkoConnectionScreen(
    state: CarlinkoConnectionState?, busy: Boolean, error: String?,
    onCommand: (CarlinkoCommand) -> Unit, onDismiss: () -> Unit
) {
    // The states themselves are handed to CarlinkoConnectionScreenContent, which edits them.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // This is remembered without a key, so it takes the region from state only on first
    // composition and ignores later state updates.
    val region = remember { mutableStateOf(state?.region ?: "sam") }
    val regionMenu = remember { mutableStateOf(false) }
    val changeAccount = remember { mutableStateOf(false) }
    val acceptedSessionConsent = remember { mutableStateOf(false) }
    val confirmSync = remember { mutableStateOf(false) }
    val showTechnicalDetails = remember { mutableStateOf(false) }
    // When the user confirms, the flag is cleared before the command is sent. The confirm button
    // is disabled while busy or when sync is not allowed.
    if (confirmSync.value) SyncConsentDialog(onDismiss = { confirmSync.value = false },
        enabled = !busy && state.canEnableAutomaticSync(), onConfirm = {
            confirmSync.value = false
            onCommand(CarlinkoCommand("enable_sync"))
        })

    // Because the key is Unit, this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { onCommand(CarlinkoCommand("refresh")) }
    // This reruns whenever the status changes, and reaching "ready" leaves account-change mode.
    LaunchedEffect(state?.status) { if (state?.status == "ready") changeAccount.value = false }
    // linkedMapOf keeps insertion order, so the region menu lists "sam" first and the rest as
    // written. The map is rebuilt on every recomposition.
    val regions = linkedMapOf(
        "sam" to "América do Sul", "sea" to "Sudeste Asiático", "ap" to "Ásia-Pacífico",
        "emea" to "Europa", "me" to "Oriente Médio", "naf" to "Norte da África",
        "saf" to "Sul da África", "uzb" to "Uzbequistão", "vn" to "Vietnã"
    )
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The back button dismisses the screen the same way as a dismiss request from the dialog.
        BackHandler(onBack = onDismiss)
        Surface(Modifier.fillMaxSize()) {
            CarlinkoConnectionScreenContent(
                onDismiss, onCommand, busy, state, error, regions, changeAccount,
                email, password, regionMenu, region, acceptedSessionConsent, confirmSync,
                showTechnicalDetails
            )
        }

    }
}

/**
 * The timestamp is shown as day/month and time in the device's zone, with no year. Text that
 * Instant.parse rejects becomes "--".
 */
internal fun connectionTime(value: String) = runCatching {
    DateTimeFormatter.ofPattern("dd/MM HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
}.getOrDefault("--")

/**
 * For example, a ready, enabled state with a selected vehicle and errorCode "rate_limited" gives
 * false, while errorCode "connection_failed" gives true.
 */
fun CarlinkoConnectionState?.canEnableAutomaticSync(): Boolean = this != null && enabled &&
        selected != null && status in setOf("ready", "paused", "expired") &&
        (error == null || errorCode == "connection_failed")

@Composable
fun SyncConsentDialog(onDismiss: () -> Unit, enabled: Boolean, onConfirm: () -> Unit) {
    // Both the "Agora não" button and a dismiss request call onDismiss.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onConfirm, enabled = enabled) { Text("Ativar leituras", maxLines = 1) }
    }, dismissButton = {
        TextButton(onDismiss) { Text("Agora não", maxLines = 1) }
    }, title = {
        Text("Sincronização automática")
    }, text = {
        Text("As leituras do carro serão consultadas periodicamente.")
    }, containerColor = MaterialTheme.colorScheme.surface)
}
