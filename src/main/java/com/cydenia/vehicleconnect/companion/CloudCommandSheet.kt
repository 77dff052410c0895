/*
 * Switches between two modes: before sending, a summary with "Confirmar" gated by canConfirm;
 * after sending, a step list built by controlProgress. Following starts either when this sheet's
 * own tap sets sent, or when a receipt with the intent's requestId is already present. A sheet
 * opened for a request that already has its receipt therefore goes straight to progress. Busy
 * merges cloudControlBusy and carlinkoBusy.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors

/**
 * Confirmation sheet for one remote control. Before sending it names the command and offers
 * "Confirmar" only while the connection accepts it (canConfirm); after the tap it stays open and
 * follows the receipt carrying the intent's requestId through controlProgress.
 */
@Composable
fun CloudCommandSheet(
    model: CompanionUiModel,
    group: ControlGroup,
    tile: ControlTile?,
    intent: CloudControlIntent,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalJConnectColors.current
    val cloud = model.carlinko
    // Either busy flag blocks confirmation and replaces the notice with a wait message.
    val busy = model.cloudControlBusy || model.carlinkoBusy
    val now = controlClock(15_000L)
    // Keyed on requestId, so a new intent starts unsent; plain remember means the flag is not
    // restored after the activity is recreated.
    var sent by remember(intent.requestId) { mutableStateOf(false) }
    // Only the receipt answering this request counts; an older command's receipt is not shown.
    val receipt = cloud?.controls?.last?.takeIf { it.requestId == intent.requestId }
    val following = sent || receipt != null
    // "== true" turns a missing connection into false, so with no carlinko state nothing can be
    // sent.
    val canSend = !following && cloud?.canConfirm(intent, busy, now) == true
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colors.surface,
        contentColor = colors.text,
        scrimColor = Color(0xFF0F1113).copy(alpha = 0.42f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, end = 22.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                ModelIconCircle(group.icon, active = tile?.active == true)
                Column(Modifier.weight(1f)) {
                    // The label comes from CONTROL_LABELS by action and falls back to the group
                    // label.
                    Text(CONTROL_LABELS[intent.action] ?: group.label, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(tile?.status ?: group.label, color = colors.muted, fontSize = 13.sp)
                }
            }
            intent.temperatureC?.let {
                // The decimal point becomes a comma, e.g. 21.5 is shown as "21,5 °C".
                Text("Temperatura: ${it.toString().replace('.', ',')} °C", color = colors.muted, fontSize = 14.sp)
            }
            intent.level?.let {
                // Levels 0–3 map to the four words; any other index is shown as the raw number,
                // e.g. 5 gives "Nível: 5".
                Text("Nível: ${listOf("Desligado", "Baixo", "Médio", "Alto").getOrNull(it) ?: it}", color = colors.muted, fontSize = 14.sp)
            }
            if (following) {
                // The model's error and timeout belong to the command in flight only once this
                // sheet has sent it.
                val progress = controlProgress(
                    receipt,
                    model.cloudControlError.takeIf { sent },
                    sent && model.cloudControlTimedOut == intent.requestId,
                )
                progress.steps.forEach { step ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Dot colour follows the step state: complete is success, waiting is
                        // warning, inactive is the line colour.
                        ModelDot(
                            when (step.state) {
                                ControlStepState.COMPLETE -> colors.success
                                ControlStepState.WAITING -> colors.warning
                                ControlStepState.INACTIVE -> colors.line
                            },
                        )
                        Text(
                            step.label,
                            modifier = Modifier.weight(1f),
                            color = if (step.state == ControlStepState.INACTIVE) colors.subtle else colors.text,
                            fontSize = 15.sp,
                        )
                        // A time appears only for steps that carry a timestamp.
                        step.at?.let { Text(CLOUD_TIME.format(it), color = colors.muted, fontSize = 12.sp) }
                    }
                }
                progress.notice?.let { ScheduleNote(it, attention = true) }
            } else if (!canSend) {
                // Busy takes precedence, then this action's own reason from the action list, then
                // the generic connection notice.
                val reason = cloud?.controls?.actions?.firstOrNull { it.action == intent.action }?.reason
                ScheduleNote(
                    if (busy) "Aguarde o resultado da ação anterior" else reason ?: "Função indisponível no momento. Confira a conexão do carro",
                    attention = true,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // After sending, the dismiss button becomes the primary "Fechar".
                ModelActionButton(
                    if (following) "Fechar" else "Cancelar",
                    modifier = Modifier.weight(1f),
                    primary = following,
                    onClick = onDismiss,
                )
                if (!following) {
                    // sent is set before onConfirm, so the next composition hides this button and
                    // shows progress even before any receipt arrives.
                    ModelActionButton(
                        "Confirmar",
                        modifier = Modifier.weight(1.4f),
                        enabled = canSend,
                        onClick = {
                            sent = true
                            onConfirm()
                        },
                    )
                }
            }
        }
    }
}
