/*
 * Turns stored driver comfort profiles into vehicle commands and builds the Compose screens that
 * manage them. Preferences are read from JSON by parseComfortSettings, checked against the car's
 * advertised control options by toControl, and formatted for display by label.
 * ComfortProfilesEntry shows a row of chips that opens ComfortProfilesDialog, which lists either
 * all profiles or one profile's settings. Tapping a setting goes through a confirmation sheet
 * before onControl receives the command. Editing runs in ComfortProfileEditor, and load, create,
 * save and delete all go out through the ComfortProfileActions callbacks.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import br.com.cydenia.jconnect.protocol.ComfortPreference
import br.com.cydenia.jconnect.protocol.ComfortPreferences
import java.time.Instant
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONObject

/**
 * Reads the optional "comfortSettings" array into preferences and throws IllegalArgumentException
 * when the array has more than three entries or the resulting list fails ComfortPreferences.valid.
 */
fun JSONObject.parseComfortSettings(): List<ComfortPreference> {
    // A missing key means the profile has no comfort settings, so an empty list is returned
    // instead of an error.
    if (!has("comfortSettings")) return emptyList()
    val array = getJSONArray("comfortSettings")
    // The limit of three matches the editor, which disables new checkboxes once three settings are
    // chosen.
    require(array.length() <= 3)
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        // The value is cast to Number, so a non-numeric value throws a ClassCastException instead
        // of being coerced.
        ComfortPreference(
            action = item.getString("action"),
            value = (item["value"] as Number).toDouble(),
        )
    }.also { require(ComfortPreferences.valid(it)) }
}

/**
 * Converts one saved preference into a command only when the car offers an enabled option with the
 * same action, and returns null in every other case so callers can show the setting as
 * unavailable.
 */
fun ComfortPreference.toControl(
    options: List<CloudControlOption>,
): CloudControlIntent? {
    if (!ComfortPreferences.valid(listOf(this))) return null
    // Only the first option with a matching action and enabled set is used, so a disabled
    // duplicate never blocks a later enabled one.
    val option = options.firstOrNull { it.action == action && it.enabled } ?: return null
    if (action == "climate_temperature") {
        if (!option.validTemperatureRange()) return null
        // The range is inclusive, and the non-null assertions rely on validTemperatureRange having
        // passed on the line above.
        if (value !in option.minimum!!..option.maximum!!) return null
        // For example, with minimum 16.0, step 0.5 and value 21.5, steps is 11.0 and the value is
        // accepted, while 21.3 gives 10.6 and is rejected; the 1e-5 tolerance absorbs
        // floating-point error.
        val steps = (value - option.minimum!!) / option.step!!
        // Only values that sit on the option's step grid can be sent.
        if (abs(steps - round(steps)) > 1e-5) return null
        // Temperature is sent as a decimal value, while every other action is sent with its level
        // truncated to an Int in the third argument.
        return CloudControlIntent(action, value)
    }
    return CloudControlIntent(action, null, value.toInt())
}

/**
 * Temperatures print with a decimal comma, so 21.5 becomes "21,5 °C", and other actions map levels
 * 0 to 3 onto the four words below.
 */
fun ComfortPreference.label(): String =
    if (action == "climate_temperature") {
        "${value.toString().replace('.', ',')} °C"
    } else {
        // A level outside 0..3, such as 4.0, falls back to "Indisponível" instead of throwing.
        listOf("Desligado", "Baixo", "Médio", "Alto").getOrNull(value.toInt()) ?: "Indisponível"
    }

/**
 * True only when the connection is enabled, has a selection, and advertises at least one action
 * that ComfortPreferences knows.
 */
fun CarlinkoConnectionState.hasComfortControls(): Boolean =
    enabled && selected != null &&
        controls.actions.any { it.action in ComfortPreferences.actions }

/**
 * Each chip sets all three flags before opening, so the dialog starts in the right mode whatever
 * was shown last.
 */
@Composable
fun ComfortProfilesEntry(
    model: CompanionUiModel, callbacks: ComfortProfileActions,
    onControl: (CloudControlIntent) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    val profiles = model.vehicleState.profiles
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ModelSectionLabel("Perfis de conforto")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The profile chips also call callbacks.load, but "Novo" does not, because it opens
            // straight into the create form.
            ModelLabel("Perfis") { selected = null; creating = false; open = true; callbacks.load() }
            profiles.forEach { profile ->
                ModelLabel(profile.name) {
                    selected = profile.profileId; creating = false; open = true; callbacks.load()
                }
            }
            // "Novo" appears only with one to seven existing profiles that all support comfort;
            // with zero profiles, creation goes through the dialog's own "Novo perfil" button.
            if (profiles.size in 1..7 && profiles.all { it.comfortSupported }) {
                ModelLabel("Novo", iconRes = R.drawable.ms_add) {
                    selected = null
                    creating = true
                    open = true
                }
            }
        }
    }
    // The dialog leaves composition when closed, so its remembered state is rebuilt from
    // initialProfile and creating on each opening.
    if (open) {
        ComfortProfilesDialog(model, callbacks, onControl, selected, creating) { open = false }
    }
}

/**
 * Shows the profile list when no profile is selected, or one profile's settings otherwise, and
 * layers the create, edit, delete and confirmation dialogs over it.
 */
@Composable
fun ComfortProfilesDialog(
    model: CompanionUiModel, callbacks: ComfortProfileActions,
    onControl: (CloudControlIntent) -> Unit,
    initialProfile: String? = null,
    creating: Boolean = false,
    onClose: () -> Unit,
) {
    val state = model.vehicleState
    val cloud = model.carlinko
    val busy = state.profilesStatus.loading
    var selected by remember { mutableStateOf(initialProfile) }
    var editing by remember { mutableStateOf<RemoteDriverProfile?>(null) }
    var create by remember { mutableStateOf(creating) }
    var name by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<RemoteDriverProfile?>(null) }
    var confirmation by remember { mutableStateOf<CloudControlIntent?>(null) }
    // Both maps are keyed on selected, so switching profiles discards the receipts and request ids
    // of the previous one.
    val sent = remember(selected) { mutableStateMapOf<String, CloudControlReceipt>() }
    val requests = remember(selected) { mutableStateMapOf<String, String>() }
    // The profile is looked up by id on every recomposition, so if it is deleted or reloaded away,
    // the dialog falls back to the list view.
    val profile = state.profiles.firstOrNull { it.profileId == selected }
    val options = cloud?.controls?.actions.orEmpty()
    // Sending is allowed only when a cloud connection exists and controlsEnabled agrees, given
    // either busy flag and the current time.
    val ready = cloud != null &&
        cloud.controlsEnabled(model.cloudControlBusy || model.carlinkoBusy, Instant.now())
    val last = cloud?.controls?.last
    // Keep only receipts that answer a request made from this dialog.
    LaunchedEffect(last) { if (last != null && requests[last.action] == last.requestId) sent[last.action] = last }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Fechar") } },
        dismissButton = { if (profile != null) TextButton(onClick = { selected = null }) { Text("Perfis") } },
        title = { Text(profile?.name ?: "Perfis de conforto") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // List mode; tapping a row or its open icon selects that profile and switches to
            // settings mode.
            if (profile == null) {
                Text("Selecione o perfil do motorista ou crie o primeiro perfil.")
                Button({ create = true; name = "" }, enabled = !busy) {
                    Text("Novo perfil")
                }
                state.profiles.forEach {
                    ListItem(
                        headlineContent = { Text(it.name) },
                        trailingContent = { Row { IconButton({ selected = it.profileId }) { Icon(painterResource(R.drawable.ms_open_in_new), "Aplicar") }; IconButton({ deleting = it }, enabled = !busy) { Icon(painterResource(R.drawable.ms_delete), "Excluir") } } },
                        modifier = Modifier.clickable { selected = it.profileId },
                    )
                }
            } else {
                Text("Selecione um item para aplicar. Toque no lápis para editar.")
                if (!profile.comfortSupported) Text("Este carro não informou capacidade de conforto para todo o perfil.")
                profile.comfortSettings.forEach { setting ->
                    val label = CONTROL_LABELS.getValue(setting.action)
                    val command = setting.toControl(options)
                    // A receipt status takes precedence over availability text, so a sent command
                    // keeps showing its outcome even if the option later disappears.
                    val status = sent[setting.action]?.status
                    ListItem(
                        headlineContent = { Text(label) },
                        supportingContent = {
                            Text(
                                when {
                                    status == ControlStatus.Sending -> "Enviando alteração"
                                    status == ControlStatus.Accepted -> "Valor aceito pelo veículo"
                                    status == ControlStatus.Timeout -> "Sem maioria de resposta."
                                    status == ControlStatus.Error -> "Não foi aceito pelo veículo."
                                    command == null -> "Indisponível neste veículo"
                                    // Actions ending in "_on" or "_off" show a switch hint instead
                                    // of the saved value.
                                    command.action.endsWith("_on") -> "Ligar ao aplicar"
                                    command.action.endsWith("_off") -> "Desligar ao aplicar"
                                    else -> "Valor salvo: ${setting.label()}"
                                },
                            )
                        },
                        trailingContent = { IconButton({ editing = profile }) { Icon(painterResource(R.drawable.ms_edit), "Editar") } },
                        modifier = Modifier.clickable(enabled = ready && !busy) { command?.let { confirmation = it } },
                    )
                }
            }
            if (ready) Text("Ligar, desligar ou alterar ventilação ou aquecimento pode fazer barulho ou alterar uma função do veículo.")
            }
        },
    )

    // The name is trimmed before create, so a name made only of spaces keeps the button disabled.
    if (create) AlertDialog({ create = false }, confirmButton = {
        TextButton(
            {
                create = false
                callbacks.create(name.trim())
            },
            enabled = name.trim().isNotEmpty() && !busy,
        ) { Text("Criar") }
    }, dismissButton = {
        TextButton({ create = false }) { Text("Cancelar") }
    }, title = { Text("Novo perfil") }, text = {
        OutlinedTextField(name, { if (it.length <= 40) name = it }, label = { Text("Nome") }, singleLine = true)
    })
    // Keying on profileId and revision discards the editor's remembered name and settings when a
    // newer revision of the profile arrives.
    editing?.let { target ->
        key(target.profileId, target.revision) {
            ComfortProfileEditor(target, options, { callbacks.save(it); editing = null }, { editing = null })
        }
    }
    // The confirm closes itself before calling delete, so a second tap cannot send the same delete
    // again.
    deleting?.let { target -> AlertDialog({ deleting = null }, confirmButton = { TextButton({ deleting = null; callbacks.delete(target.profileId) }, enabled = !busy) { Text("Excluir") } }, dismissButton = { TextButton({ deleting = null }) { Text("Cancelar") } }, title = { Text("Excluir ${target.name}?") }, text = { Text("A alteração será enviada ao carro.") }) }
    confirmation?.let { command ->
        val stillOffered = profile?.comfortSettings?.any { it.action == command.action && it.toControl(options) != null } == true
        // The sheet is shown only while the profile still offers this action, or after its request
        // id has been recorded, so a setting that becomes unavailable before sending closes the
        // confirmation.
        if (stillOffered || requests[command.action] == command.requestId) {
            CloudCommandSheet(model, ControlGroup.forAction(command.action), null, command, {
                // Recording the request id before sending lets the LaunchedEffect accept only the
                // receipt for this request, and removing the old receipt clears the stale status
                // text.
                requests[command.action] = command.requestId
                sent.remove(command.action)
                onControl(command)
            }, { confirmation = null })
        }
    }
}

/**
 * Edits a local copy of the name and settings and passes a copied profile to onSave only when the
 * name is not blank and the settings pass ComfortPreferences.valid.
 */
@Composable
private fun ComfortProfileEditor(
    profile: RemoteDriverProfile, options: List<CloudControlOption>,
    onSave: (RemoteDriverProfile) -> Unit, onClose: () -> Unit,
) {
    var name by remember { mutableStateOf(profile.name) }
    var settings by remember { mutableStateOf(profile.comfortSettings) }
    // Temperature is offered only when its range passes validTemperatureRange, which the value
    // list below depends on for its non-null minimum, maximum and step.
    val available = options.filter { it.action in ComfortPreferences.actions && it.enabled && (it.action != "climate_temperature" || it.validTemperatureRange()) }
    AlertDialog(onClose, confirmButton = { TextButton({ onSave(profile.copy(name = name.trim(), comfortSettings = settings)) }, enabled = name.trim().isNotEmpty() && ComfortPreferences.valid(settings)) { Text("Salvar") } }, dismissButton = { TextButton(onClose) { Text("Cancelar") } }, title = { Text("Editar perfil") }, text = { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(name, { if (it.length <= 40) name = it }, label = { Text("Nome") }, singleLine = true)
        // The rows cover every available action plus every saved one, so a saved setting whose
        // option vanished can still be unchecked, although it gets no value picker.
        if (available.isEmpty()) Text("Nenhum ajuste disponível. Confira a conexão do carro.")
        (available.map { it.action } + settings.map { it.action }).distinct().forEach { action ->
            val option = available.firstOrNull { it.action == action }
            val current = settings.firstOrNull { it.action == action }
            // Checking a seat_heat_ action removes the matching seat_vent_ setting and the
            // reverse; for other actions the replacement leaves the name unchanged, so nothing
            // extra is removed. New temperatures start at the option minimum and other actions at
            // level 0. Adding is allowed only while fewer than three settings are chosen.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Seat heating and ventilation on the same seat exclude each other.
                Checkbox(current != null, { checked -> settings = if (!checked) settings.filterNot { it.action == action } else { val opposite = if (action.startsWith("seat_heat_")) action.replace("seat_heat_", "seat_vent_") else action.replace("seat_vent_", "seat_heat_"); val startValue = if (action == "climate_temperature") option!!.minimum!! else 0.0; settings.filterNot { it.action == opposite } + ComfortPreference(action, startValue) } }, enabled = current != null || (option != null && settings.size < 3))
                Text(CONTROL_LABELS.getValue(action), Modifier.weight(1f))
            }
            if (current != null && option != null) {
                // Temperatures step from minimum up to maximum, so minimum 16.0, step 0.5 and
                // maximum 17.0 give 16.0, 16.5 and 17.0, while other actions offer levels 0 to 3.
                val values = if (action == "climate_temperature") generateSequence(option.minimum!!) { it + option.step!! }.takeWhile { it <= option.maximum!! }.toList() else listOf(0.0, 1.0, 2.0, 3.0)
                // The expanded state is remembered per action, so each row's menu opens and closes
                // on its own.
                var expanded by remember(action) { mutableStateOf(false) }
                // Choosing a value replaces only the matching setting and keeps the order of the
                // list.
                Box(contentAlignment = Alignment.TopStart) { OutlinedButton({ expanded = true }) { Text(current.label()) }; DropdownMenu(expanded, { expanded = false }) { values.forEach { value -> DropdownMenuItem(text = { Text(if (action == "climate_temperature") "$value °C" else "Nível $value") }, onClick = { expanded = false; settings = settings.map { if (it.action == action) it.copy(value = value) else it } }) } } }
            }
        }
    } })
}
