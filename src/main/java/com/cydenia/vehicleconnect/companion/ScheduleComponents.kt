/*
 * Shared Compose pieces for the schedule screens: loading state, notes, rows, a labelled switch, a
 * save sheet, a time editor, a weekday picker and a segmented choice. Work that may fail, whether
 * loading data or saving from the sheet, runs through scheduleResult. Failures come back as Result
 * values while coroutine cancellation still propagates. Failures are then turned into text by
 * scheduleActionError and shown with ScheduleNote. Each composable reads its colors from
 * LocalJConnectColors, and the editors send their new values to the caller through callbacks
 * instead of keeping them.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors
import java.time.LocalTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Returns null while the first load for the current keys is running, then the success or failure
 * of load. When any key changes, remember creates a fresh null state, so the caller sees loading
 * again. LaunchedEffect then cancels the old load and starts a new one.
 */
@Composable
internal fun <T> rememberScheduleLoad(
    vararg keys: Any?,
    load: suspend () -> T,
): Result<T>? {
    val result = remember(*keys) { mutableStateOf<Result<T>?>(null) }
    // The effect writes into the state object remembered with the same keys. A cancelled earlier
    // load cannot overwrite the result for newer keys, because its write would go to the old state
    // object.
    LaunchedEffect(*keys) { result.value = scheduleResult(load) }
    return result.value
}

/**
 * Turns a suspend call into a Result. It catches Exception but not other Throwables, so Errors
 * still propagate.
 */
internal suspend fun <T> scheduleResult(
    block: suspend () -> T,
): Result<T> = try {
    Result.success(block())
} catch (cause: CancellationException) {
    // Rethrown so that a cancelled coroutine, for example after the caller leaves composition or
    // the keys change, ends as cancelled and is never reported as a failed load.
    throw cause
} catch (cause: Exception) {
    Result.failure(cause)
}

/**
 * Treats a null error as "still loading" and shows the loading text. Otherwise it shows the error
 * message and a retry button whose effect is left entirely to the caller.
 */
@Composable
internal fun ScheduleLoadState(
    error: Throwable?,
    loading: String,
    retry: () -> Unit,
) {
    if (error == null) ScheduleNote(loading)
    else {
        // A Throwable that is not an Exception is passed as a new IllegalStateException, so its
        // own message does not reach the text.
        ScheduleNote(scheduleActionError(error as? Exception ?: IllegalStateException()), attention = true)
        TextButton(onClick = retry) { Text("Tentar novamente") }
    }
}

/**
 * A filled note sits on the warning surface with inner padding, a 20dp icon and normal text color.
 * An unfilled note uses a 17dp icon and colors the text with the same tint as the icon: warning
 * when attention is set, muted otherwise.
 */
@Composable
internal fun ScheduleNote(
    text: String,
    attention: Boolean = false,
    icon: Int = R.drawable.ms_info,
    filled: Boolean = false,
) {
    val colors = LocalJConnectColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (filled) Modifier
                    .background(
                        colors.warningSurface,
                        RoundedCornerShape(14.dp),
                    )
                    .padding(12.dp)
                else Modifier,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val tint = if (attention) colors.warning else colors.muted
        ModelIcon(icon, tint = tint, size = if (filled) 20.dp else 17.dp)
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (filled) colors.text else tint,
            fontSize = 13.sp,
        )
    }
}

/**
 * The whole row is the click target. Padding comes after clickable, so the touch area and ripple
 * include the padding. The default trailing slot shows a chevron.
 */
@Composable
internal fun ScheduleRow(
    title: String,
    subtitle: String,
    icon: Int,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {
        ModelIcon(R.drawable.ms_chevron_right, size = 20.dp)
    },
) {
    val colors = LocalJConnectColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ModelIcon(icon, tint = colors.muted)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = colors.muted, fontSize = 13.sp)
        }
        trailing()
    }
}

@Composable
internal fun ScheduleSwitch(
    checked: Boolean,
    description: String,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    val colors = LocalJConnectColors.current
    // Keyed on description so the semantics modifier is rebuilt only when the text changes. The
    // switch has no visible label, and this description is what accessibility services announce.
    val accessibility = remember(description) {
        Modifier.semantics {
            this.contentDescription = description
        }
    }
    Switch(
        modifier = accessibility,
        checked = checked,
        onCheckedChange = onChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.surface,
            checkedTrackColor = colors.success,
            uncheckedThumbColor = colors.muted,
            uncheckedTrackColor = colors.surfaceMuted,
            uncheckedBorderColor = colors.line,
        ),
    )
}

/**
 * Modal sheet that runs save when its main button is pressed. While busy, the cancel button, the
 * save button, dismiss requests and swiping to hidden are all blocked. On success, saved gets the
 * value and the sheet then asks to be dismissed. On failure, the sheet stays open and shows the
 * message, worded with changingLimit. Content receives busy so fields can be disabled during the
 * save.
 */
@Composable
internal fun <T> ScheduleSheet(
    title: String,
    dismiss: () -> Unit,
    canSave: Boolean,
    save: suspend () -> T,
    saved: (T) -> Unit,
    saveLabel: String = "Salvar",
    changingLimit: Boolean = false,
    content: @Composable ColumnScope.(busy: Boolean) -> Unit,
) {
    val colors = LocalJConnectColors.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The sheet cannot be swiped away while a save is running.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target -> target != SheetValue.Hidden || !busy.value },
    )
    // Outside taps and back presses only close the sheet when no save is running.
    ModalBottomSheet(
        onDismissRequest = { if (!busy.value) dismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colors.surface,
        contentColor = colors.text,
        scrimColor = Color(0xFF0F1113).copy(alpha = 0.42f),
    ) {
        // Scrolling keeps the buttons reachable when content is taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, end = 22.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            content(busy.value)
            // The error from the last failed save appears under the content. It is cleared when a
            // new save starts.
            error.value?.let { ScheduleNote(it, attention = true) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ModelActionButton(
                    "Cancelar",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    enabled = !busy.value,
                    onClick = dismiss,
                )
                ModelActionButton(
                    if (busy.value) "Enviando…" else saveLabel,
                    modifier = Modifier.weight(1.4f),
                    enabled = canSave && !busy.value,
                    onClick = {
                        if (!busy.value) {
                            busy.value = true
                            error.value = null
                            // The scope belongs to this composition. If the sheet leaves
                            // composition mid-save, the save is cancelled, scheduleResult
                            // rethrows, and neither branch runs.
                            scope.launch {
                                scheduleResult(save)
                                    .onSuccess { value ->
                                        busy.value = false
                                        // saved runs before dismiss, so the caller has the value
                                        // before the sheet is asked to close.
                                        saved(value)
                                        dismiss()
                                    }
                                    .onFailure { cause ->
                                        busy.value = false
                                        error.value = scheduleActionError(
                                            cause as? Exception ?: IllegalStateException(),
                                            changingLimit,
                                        )
                                    }
                            }
                        }
                    },
                )
            }
        }
    }
}

@Composable
internal fun ScheduleFieldLabel(text: String) {
    val colors = LocalJConnectColors.current
    Text(
        text,
        color = colors.muted,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
internal fun ScheduleTimeEditor(
    time: LocalTime,
    enabled: Boolean,
    onChange: (LocalTime) -> Unit,
) {
    // Whether the picker dialog is open. This is local to this editor and starts closed.
    val editing = remember { mutableStateOf(false) }

    ScheduleFieldLabel("HORÁRIO")
    // Each step moves the time by 5 minutes, and LocalTime wraps around midnight: 23:58 plus 5
    // gives 00:03, and 00:02 minus 5 gives 23:57. Tapping the value opens the dialog.
    ScheduleStepper(
        value = scheduleClock(time),
        label = "horário",
        enabled = enabled,
        minus = { onChange(time.minusMinutes(5)) },
        plus = { onChange(time.plusMinutes(5)) },
        edit = { editing.value = true },
    )

    if (editing.value) {
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        // The dial needs a tall enough window and normal font scaling; otherwise use text input.
        val showDial = configuration.screenHeightDp.dp >= 640.dp &&
                configuration.screenWidthDp.dp >= 360.dp &&
                density.fontScale <= 1.25f
        // Created only while the dialog is shown, so the picker is seeded from the current time
        // each time it opens. Edits that were cancelled are dropped with it.
        val clock = rememberTimePickerState(
            initialHour = time.hour,
            initialMinute = time.minute,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { editing.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onChange(LocalTime.of(clock.hour, clock.minute))
                    editing.value = false
                }) { Text("Definir") }
            },
            dismissButton = {
                TextButton(onClick = { editing.value = false }) { Text("Cancelar") }
            },
            title = { Text("Escolher horário") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (showDial) TimePicker(state = clock) else TimeInput(state = clock)
                }
            },
        )
    }
}

@Composable
internal fun ScheduleStepper(
    value: String,
    label: String,
    enabled: Boolean,
    minus: (() -> Unit)?,
    plus: (() -> Unit)?,
    large: Boolean = true,
    edit: (() -> Unit)? = null,
) {
    // When enabled is false, takeIf turns both actions into null, so both buttons are disabled. A
    // caller can also pass null to disable just one direction.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepperButton(R.drawable.ms_remove, "Diminuir $label", minus.takeIf { enabled })
        Text(
            value,
            modifier = Modifier
                .then(
                    edit?.let {
                        // The value only becomes clickable when edit is given. It then gets a
                        // minimum height of 48dp as a touch target and an accessibility click
                        // label.
                        Modifier
                            .clickable(
                                enabled = enabled,
                                onClickLabel = "Escolher $label",
                                onClick = it,
                            )
                            .heightIn(min = 48.dp)
                    } ?: Modifier,
                ),
            fontSize = if (large) 40.sp else 32.sp,
            fontWeight = FontWeight.SemiBold,
        )
        StepperButton(R.drawable.ms_add, "Aumentar $label", plus.takeIf { enabled })
    }
}

@Composable
private fun StepperButton(icon: Int, description: String, action: (() -> Unit)?) {
    val colors = LocalJConnectColors.current
    // The button is enabled exactly when an action exists, and it switches to the subtle content
    // color when disabled.
    Surface(
        onClick = { action?.invoke() },
        modifier = Modifier.size(48.dp),
        enabled = action != null,
        shape = CircleShape,
        color = colors.surfaceMuted,
        contentColor = if (action != null) colors.text else colors.subtle,
    ) {
        Box(contentAlignment = Alignment.Center) {
            ModelIcon(icon, description)
        }
    }
}

/**
 * Days are Ints from 1 to 7, shown with 7 first. The lists weekdayNames and weekdayInitials are
 * indexed with day - 1, so each needs 7 entries ordered by day number.
 */
@Composable
internal fun ScheduleDays(
    days: Set<Int>,
    enabled: Boolean,
    onChange: (Set<Int>) -> Unit,
) {
    val colors = LocalJConnectColors.current
    ScheduleFieldLabel("DIAS")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(7, 1, 2, 3, 4, 5, 6).forEach { day ->
            val selected = days.contains(day)
            // Keyed on day so each cell keeps its own description modifier across recompositions.
            val accessibility = remember(day) {
                Modifier.semantics { contentDescription = weekdayNames[day - 1] }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .then(accessibility)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.Checkbox,
                        onClick = {
                            onChange(
                                if (selected) days - day
                                else days + day
                            )
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(
                            if (selected) colors.text else colors.surfaceMuted,
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        weekdayInitials[day - 1],
                        color = if (selected) colors.onAccent else colors.muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Which segment is selected comes entirely from the caller through each Pair's Boolean. Nothing
 * here enforces exactly one true. Tapping a segment reports its index; with [("A", false), ("B",
 * true)], tapping A calls onSelect(0).
 */
@Composable
internal fun ScheduleSegments(
    options: List<Pair<String, Boolean>>,
    onSelect: (Int) -> Unit,
) {
    val colors = LocalJConnectColors.current
    // selectableGroup together with the RadioButton role lets accessibility services announce the
    // segments as one set of options.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceMuted, RoundedCornerShape(16.dp))
            .padding(5.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { index, option ->
            val selected = option.second
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .background(
                        if (selected) colors.surface else colors.surfaceMuted,
                        RoundedCornerShape(12.dp),
                    )
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { onSelect(index) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option.first,
                    color = if (selected) colors.text else colors.muted,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
