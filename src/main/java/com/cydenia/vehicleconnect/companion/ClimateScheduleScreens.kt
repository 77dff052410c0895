/*
 * Compose screens for scheduled climate runs, plus an entry card that also summarizes charging
 * schedules. The entry card and ClimateScheduleScreen both load data through rememberScheduleLoad,
 * where a null result means the load is still pending and a failed Result means it failed.
 * ClimateScheduleScreen keeps the loaded list and overrides it locally after each successful save
 * or delete. It shows one editor at a time through the editor state: either ClimateEditorSheet for
 * create, edit or toggle, or a delete confirmation. Each row reports edits, long presses and
 * toggles back to the screen through callbacks.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.JConnectColors
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors
import java.time.Instant
import java.time.LocalTime
import java.util.Locale

@Composable
internal fun ScheduleControlsEntry(
    api: ScheduleApi,
    onClimate: () -> Unit,
    onCharging: () -> Unit,
) {
    val colors = LocalJConnectColors.current
    // Each summary loads on its own, so one card can show a count while the other still reads
    // "Consultando…".
    val climates = rememberScheduleLoad(api, load = api::climates)
    val charging = rememberScheduleLoad(api, load = api::settings)
    // This is null both while loading and after a failure, so the subtitle below also checks
    // climates itself to tell the two cases apart.
    val activeCount = climates?.getOrNull()?.count { it.draft.active }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        ModelSectionLabel("Agendamentos")
        ModelCard(colors) {
            Column {
                ScheduleRow(
                    title = "Clima agendado",
                    subtitle = when {
                        // Order matters here: the loading test must come before the generic null
                        // case. For example, climates = null gives "Consultando…", while a failed
                        // Result gives "Indisponível".
                        activeCount == null && climates == null -> "Consultando…"
                        activeCount == null -> "Indisponível"
                        activeCount == 0 -> "Nenhum"
                        activeCount == 1 -> "1 ativo"
                        else -> "$activeCount ativos"
                    },
                    icon = R.drawable.ms_mode_fan,
                    onClick = onClimate,
                )
                HorizontalDivider(color = colors.line)
                ScheduleRow(
                    title = "Recarga agendada",
                    subtitle = charging?.getOrNull()?.let { chargingScheduleLabel(it.batterySchedule) }
                        ?: if (charging == null) "Consultando…" else "Indisponível",
                    icon = R.drawable.ms_schedule,
                    onClick = onCharging,
                )
            }
        }
    }
}

@Composable
internal fun ClimateScheduleScreen(api: ScheduleApi, padding: PaddingValues) {
    val colors = LocalJConnectColors.current
    // Bumping loadAttempt from the retry button changes an argument of rememberScheduleLoad, which
    // is how a failed first load is requested again.
    var loadAttempt by remember { mutableIntStateOf(0) }
    val initial = rememberScheduleLoad(api, loadAttempt, load = api::climates)
    // This stays null until the first successful save or delete. From then on it replaces the
    // initial load, so edits appear without fetching the list again.
    var savedSchedules by remember { mutableStateOf<List<ClimateSchedule>?>(null) }
    val schedules = savedSchedules ?: initial?.getOrNull()
    var resultAttempt by remember { mutableIntStateOf(0) }
    // Results are requested for the current list. They are requested again when the list changes
    // or when resultAttempt is bumped by the error item's retry.
    val results = rememberScheduleLoad(api, schedules, resultAttempt) {
        api.climateResults(schedules.orEmpty())
    }
    var editor by remember { mutableStateOf<ClimateEditor?>(null) }
    var menu by remember { mutableStateOf<ClimateSchedule?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null list covers both a pending first load and a failed one, and ClimateLoadingItem
        // decides which message to show.
        if (schedules == null) {
            item { ClimateLoadingItem(initial) { loadAttempt++ } }
        } else {
            if (schedules.isEmpty()) {
                item { ClimateEmptyItem(colors) }
            } else {
                item {
                    ClimateListItem(colors, schedules, results, menu, { editor = it }) { menu = it }
                }
            }
            // A results failure shows only a note. The schedule list itself stays usable.
            if (results?.isFailure == true)
                item { ClimateResultsErrorItem { resultAttempt++ } }
            item { ClimateAddItem(schedules) { editor = it } }
        }
        item { ClimateFooterItem(schedules) }
        item { ClimateHintItem() }
    }
    // The value is copied into a local val so that the when branches can smart-cast it, which a
    // delegated var does not allow.
    val active = editor
    when (active) {
        is ClimateEditor.Save -> ClimateEditorSheet(api, active, { editor = null }) { saved ->
            val current = schedules.orEmpty()
            // A Save without an original is a new schedule and gets appended. Otherwise the entry
            // with the same id is replaced in place, keeping list order.
            savedSchedules = if (active.original == null) current + saved
            else current.map { if (it.id == saved.id) saved else it }
        }
        is ClimateEditor.Delete -> ScheduleSheet(
            title = "Excluir agendamento?",
            dismiss = { editor = null },
            saveLabel = "Excluir",
            canSave = true,
            save = { api.deleteClimate(active.schedule.id) },
            saved = { savedSchedules = schedules.orEmpty().filter { it.id != active.schedule.id } },
            content = { Text("O clima das ${scheduleClock(active.schedule.draft.timing.time)} será removido.") },
        )
        // Setting editor back to null in dismiss or after a save is what removes the sheet.
        null -> Unit
    }
}

@Composable
private fun ClimateLoadingItem(initial: Result<List<ClimateSchedule>>?, retry: () -> Unit) {
    ScheduleLoadState(initial?.exceptionOrNull(), "Consultando agendamentos…", retry)
}

@Composable
private fun ClimateEmptyItem(colors: JConnectColors) {
    ModelCard(colors) {
        Text(
            "Nenhum agendamento de clima.",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            color = colors.muted,
        )
    }
}

@Composable
private fun ClimateListItem(
    colors: JConnectColors,
    schedules: List<ClimateSchedule>,
    results: Result<Map<String, ClimateNotice>>?,
    menu: ClimateSchedule?,
    openEditor: (ClimateEditor) -> Unit,
    openMenu: (ClimateSchedule?) -> Unit,
) {
    ModelCard(colors) {
        Column {
            schedules.forEachIndexed { index, schedule ->
                key(schedule.id) {
                    // The divider goes only between rows. For example, three schedules get two
                    // dividers.
                    if (index > 0) HorizontalDivider(color = colors.line)
                    // The key on schedule.id keeps each row's composition tied to its schedule
                    // when the list is reordered or filtered after a delete.
                    ClimateScheduleRow(
                        schedule = schedule,
                        notice = results?.getOrNull()?.get(schedule.id),
                        edit = { openEditor(ClimateEditor.Save(schedule, schedule.draft)) },
                        longPress = { openMenu(schedule) },
                        // The toggle sheet gets the draft with the target state already set.
                        toggle = { active -> openEditor(ClimateEditor.Save(schedule, schedule.draft.copy(active = active), toggle = true)) },
                        menuOpen = menu?.id == schedule.id,
                        closeMenu = { openMenu(null) },
                        delete = {
                            openMenu(null)
                            openEditor(ClimateEditor.Delete(schedule))
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ClimateResultsErrorItem(retry: () -> Unit) {
    Column {
        ScheduleNote("Não foi possível consultar os últimos resultados.", attention = true)
        TextButton(onClick = retry) { Text("Tentar novamente") }
    }
}

@Composable
private fun ClimateAddItem(schedules: List<ClimateSchedule>, openEditor: (ClimateEditor) -> Unit) {
    ModelActionButton(
        if (schedules.isEmpty()) "Criar agendamento" else "Novo agendamento",
        modifier = Modifier.fillMaxWidth(),
        icon = R.drawable.ms_add,
    ) {
        // New schedules start at 07:00 on the days in 1..5, at 22.0 °C, and active.
        openEditor(ClimateEditor.Save(null, ClimateScheduleDraft(ScheduleTime(LocalTime.of(7, 0), (1..5).toSet()), 22.0, true)))
    }
}

/**
 * When the list is null or empty, or the first warning is blank, the constant warning is shown
 * instead.
 */
@Composable
private fun ClimateFooterItem(schedules: List<ClimateSchedule>?) {
    // The warning the server stores on a schedule takes precedence over the default one.
    ScheduleNote(
        schedules?.firstOrNull()?.warning?.takeIf { it.isNotBlank() } ?: CLIMATE_WARNING,
        attention = true,
    )
}

@Composable
private fun ClimateHintItem() {
    ScheduleNote("Toque em um agendamento para editar. Toque e segure para excluir.")
}

@Composable
private fun ClimateEditorSheet(
    api: ScheduleApi,
    editor: ClimateEditor.Save,
    dismiss: () -> Unit,
    saved: (ClimateSchedule) -> Unit,
) {
    // Both values are remembered only for as long as this sheet stays in composition. Opening a
    // new editor starts again from editor.draft with the box unchecked.
    var draft by remember { mutableStateOf(editor.draft) }
    var acknowledged by remember { mutableStateOf(false) }
    // Toggle sheets are titled by the target state, which ClimateListItem has already written into
    // the draft. Only non-toggle sheets distinguish between new and edit.
    val title = when {
        editor.toggle && draft.active -> "Ativar agendamento?"
        editor.toggle -> "Desativar agendamento?"
        editor.original == null -> "Novo agendamento"
        else -> "Editar agendamento"
    }
    // Saving requires draft.isValid to pass. It receives the acknowledgement and, when editing,
    // the original draft for comparison.
    ScheduleSheet(
        title = title,
        dismiss = dismiss,
        canSave = draft.isValid(acknowledged, editor.original?.draft),
        save = { api.saveClimate(editor.original, draft, acknowledged) },
        saved = saved,
    ) { busy ->
        if (editor.toggle) {
            // In a toggle sheet, time and days are shown read-only. Only the active flag changes,
            // and it was set before the sheet opened.
            Text("${scheduleClock(draft.timing.time)} · ${weekdaysLabel(draft.timing.weekdays)}")
        } else {
            // Fields are disabled while busy so the draft cannot change while a save is in flight.
            ScheduleTimeEditor(draft.timing.time, enabled = !busy) {
                draft = draft.copy(timing = draft.timing.copy(time = it))
            }
            ScheduleDays(draft.timing.weekdays, enabled = !busy) {
                draft = draft.copy(timing = draft.timing.copy(weekdays = it))
            }
            val temperature = draft.temperatureC
            ScheduleFieldLabel("TEMPERATURA")
            // Each step is 0.5 °C and is clamped to 16–30. From 16.5, minus gives 16.0, and at
            // 16.0 the minus action is null. With no temperature set, minus gives 22.5 − 0.5 =
            // 22.0 and plus gives 21.5 + 0.5 = 22.0.
            ScheduleStepper(
                value = temperature?.let { "${decimalLabel(it, 1)} °C" } ?: "Do carro",
                label = "temperatura",
                enabled = !busy,
                // Without a set temperature both steps start from around 22 °C
                minus = if (temperature == null || temperature > 16.0) {
                    { draft = draft.copy(temperatureC = ((temperature ?: 22.5) - 0.5).coerceIn(16.0, 30.0)) }
                } else null,
                plus = if (temperature == null || temperature < 30.0) {
                    { draft = draft.copy(temperatureC = ((temperature ?: 21.5) + 0.5).coerceIn(16.0, 30.0)) }
                } else null,
                false,
            )
        }
        // Unlike the footer, this uses the original schedule's warning even when it is blank. It
        // falls back to the constant only for new schedules or a null warning.
        ScheduleNote(
            editor.original?.warning ?: CLIMATE_WARNING,
            attention = true,
            filled = true,
        )
        // The whole row is the toggleable target with the Checkbox role. The Checkbox gets no
        // handler of its own, so tapping the label or the box flips the same state.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = acknowledged,
                    enabled = !busy,
                    role = Role.Checkbox,
                    onValueChange = { acknowledged = it },
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Checkbox(checked = acknowledged, onCheckedChange = null, enabled = !busy)
            Text("Entendi e o carro fica em local aberto", fontSize = 14.sp)
        }
    }
}

@Composable
internal fun ClimateScheduleRow(
    schedule: ClimateSchedule,
    notice: ClimateNotice?,
    edit: () -> Unit,
    longPress: () -> Unit,
    toggle: (Boolean) -> Unit,
    menuOpen: Boolean,
    closeMenu: () -> Unit,
    delete: () -> Unit,
) {
    // Rows render from the saved schedule, not from any open draft, so a pending toggle does not
    // move the switch.
    val colors = LocalJConnectColors.current
    val time = scheduleClock(schedule.draft.timing.time)
    val temperature = schedule.draft.temperatureC?.let { "${decimalLabel(it, 1)} °C" } ?: "temperatura do carro"
    Box {
        // A tap opens the editor and a long press opens the delete menu. The labels describe both
        // actions to accessibility services.
        Column(
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = edit,
                    onLongClick = longPress,
                    onClickLabel = "Editar agendamento",
                    onLongClickLabel = "Opções do agendamento",
                )
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(time, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                    Text("${weekdaysLabel(schedule.draft.timing.weekdays)} · $temperature", color = colors.muted, fontSize = 13.sp)
                }
                // The switch does not change the schedule directly. It passes the target state to
                // toggle, which opens a confirmation sheet.
                ScheduleSwitch(schedule.draft.active, "Clima às $time", onChange = toggle)
            }
            // A last result, when there is one, replaces the next-run line.
            if (notice != null) {
                // Only EXECUTED counts as success. Every other result gets the warning icon and
                // color.
                val success = notice.result == ClimateResult.EXECUTED
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    ModelIcon(
                        if (success) R.drawable.ms_check else R.drawable.ms_info,
                        tint = if (success) colors.success else colors.warning,
                        size = 17.dp,
                    )
                    val occurred = scheduledOccurrenceLabel(notice.occurredAt, Instant.now())
                    // Only the first character of the occurrence label is uppercased, using
                    // Locale.ROOT.
                    val prefix = occurred.replaceFirstChar { value -> value.uppercase(Locale.ROOT) }
                    Text(
                        text = "$prefix · ${notice.result.label}",
                        color = if (success) colors.success else colors.warning,
                        fontSize = 13.sp,
                    )
                }
                notice.reason?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = colors.warning, fontSize = 13.sp)
                }
            } else {
                // Without a next run time, an inactive schedule says it is disabled. An active one
                // says the next run is unavailable.
                val support = schedule.nextRunAt?.let {
                    "Próxima: ${scheduledOccurrenceLabel(it, Instant.now())}"
                } ?: if (!schedule.draft.active) "Agendamento desativado" else "Próxima execução indisponível"
                Text(support, color = colors.muted, fontSize = 13.sp)
            }
        }
        // The menu sits inside the row's Box so it is anchored to that row. It is only expanded
        // for the schedule the screen has stored in menu.
        DropdownMenu(expanded = menuOpen, onDismissRequest = closeMenu) {
            DropdownMenuItem(text = { Text("Excluir", color = LocalJConnectColors.current.warning) }, onClick = delete)
        }
    }
}
