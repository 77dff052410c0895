/*
 * Builds the vehicle status part of the home list from cloud readings. vehicleStatusItems takes
 * the sections for one clock instant and flattens them into a single map keyed by field name. That
 * map feeds the freshness chip, the tyre card, the door, window, energy and charging sections, and
 * the reading-times list. Each section looks readings up by fixed field keys and shows
 * "Indisponível" or a dash where a key is missing. The tyre card uses plain side-by-side columns
 * when narrow and adds a drawn car outline between them when there is room.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cydenia.vehicleconnect.companion.theme.LocalJConnectColors

fun LazyListScope.vehicleStatusItems(model: CompanionUiModel, pressureUnit: PressureUnit) {
    item {
        val colors = LocalJConnectColors.current
        // now comes from controlClock with a 15 000 ms argument and is the one instant used for
        // both the section lookup and the freshness chip, so the two agree.
        val now = controlClock(15_000L)
        // A null carlinko source gives an empty section list, which leaves values empty, turns
        // every fixed row into "Indisponível" and hides the reading-times block.
        val cloudSections = model.carlinko?.sections(now).orEmpty()
        // associateBy keeps the last value when the same field appears in more than one section.
        val values = cloudSections.flatMap(CloudSection::values).associateBy(CloudValue::field)
        // Freshness is judged by the oldest observedAt across all readings, so one stale value
        // marks the whole screen; with no timestamps at all homeFreshness receives null.
        val freshness = homeFreshness(values.values.mapNotNull(CloudValue::observedAt).minOrNull(), now)
        // reference is 230 only for presentation model "J7" with variant "SHS_PHEV" and null for
        // every other vehicle; it is passed on to the tyre summary text.
        val reference = model.vehicleState.presentation.takeIf {
            it.model == "J7" && it.variant == "SHS_PHEV"
        }?.let { 230 }

        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HomeChip(colors) { freshness.homeChipContent(colors) }

            TyresCard(values, pressureUnit, reference)

            StatusSection(
                title = "Portas e vidros",
                rows = listOf(
                    "Portas" to values.doorSummary(),
                    "Vidros" to windowSummary(values).let {
                        // Only the exact summaries "Fechados" and "Abertos" are reworded; any
                        // other text from windowSummary is shown unchanged.
                        when (it) {
                            "Fechados" -> "Todos fechados"
                            "Abertos" -> "Há vidros abertos"
                            else -> it
                        }
                    },
                    "Porta-malas" to (values["vehicle.doors.tailgate.open"]?.displayValue() ?: "Indisponível"),
                    "Teto solar" to (values["vehicle.sunroof.state"]?.displayValue() ?: "Indisponível"),
                ),
            )

            // The traction battery row joins SOC, with " %" tightened to "%", and electric range
            // by " · ", so "80 %" and "320 km" become "80% · 320 km"; with both missing it reads
            // "Indisponível". Total range and consumption rows appear only when their field exists
            // and use the reading's own label, while the odometer row is always "Indisponível".
            StatusSection(
                title = "Energia",
                rows = listOfNotNull(
                    "Bateria de tração" to listOfNotNull(
                        values["vehicle.energy.soc"]?.displayValue()?.replace(" %", "%"),
                        values["vehicle.energy.electric_range"]?.displayValue(),
                    ).joinToString(" · ").ifBlank { "Indisponível" },
                    "Bateria 12 V" to (values["vehicle.battery12.voltage"]?.displayValue() ?: "Indisponível"),
                ) + listOf(
                    "vehicle.energy.total_range",
                    "vehicle.energy.fuel_consumption",
                    "vehicle.energy.power_consumption",
                ).mapNotNull(values::get).map { it.label to it.displayValue() } +
                    listOf("Hodômetro" to "Indisponível"),
            )

            // find takes the first section in the charging group, and the whole section is left
            // out when it has no values rather than drawn empty.
            val chargingRows = cloudSections.find { it.group == CloudGroup.CHARGING }
                ?.values.orEmpty()
            if (chargingRows.isNotEmpty()) {
                StatusSection(
                    title = "Carregamento",
                    rows = chargingRows.map { it.label to it.displayValue() },
                )
            }

            // The reading-times toggle is skipped when no reading arrived.
            if (values.isNotEmpty()) ReadingTimes(values.values, pressureUnit)
        }
    }
}

/**
 * Looks up "vehicle.doors.<position>.open" for each entry of carPositions and counts a door as
 * open only when its datum is a BooleanValue of true. Open doors win over completeness: two open
 * and one missing still gives "2 abertas". With none open, all positions present gives "Todas
 * fechadas", some present gives "Leituras parciais" and none gives "Indisponível".
 */
private fun Map<String, CloudValue>.doorSummary(): String {
    val doors = carPositions.mapNotNull { this["vehicle.doors.$it.open"] }
    val open = doors.count { (it.datum as? CloudDatum.BooleanValue)?.value == true }
    return when {
        open == 1 -> "1 aberta"
        open > 1 -> "$open abertas"
        doors.size == carPositions.size -> "Todas fechadas"
        doors.isNotEmpty() -> "Leituras parciais"
        else -> "Indisponível"
    }
}

@Composable
private fun TyresCard(values: Map<String, CloudValue>, unit: PressureUnit, reference: Int?) {
    val colors = LocalJConnectColors.current
    ModelCard(colors) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Pneus", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    homeTyres(values, reference),
                    modifier = Modifier.weight(1.6f),
                    color = colors.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            Spacer(Modifier.height(8.dp))
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Below 330 dp the diagram is dropped and the two tyre columns split the width
                // equally; otherwise a 96 × 190 dp diagram sits between them.
                val compact = maxWidth < 330.dp
                if (compact) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TyreColumn("left", values, unit, Modifier.weight(1f))
                        TyreColumn("right", values, unit, Modifier.weight(1f))
                    }
                } else {
                    Row(Modifier.fillMaxWidth().heightIn(min = 150.dp)) {
                        TyreColumn("left", values, unit, Modifier.weight(1f))
                        TyreDiagram(Modifier.width(96.dp).height(190.dp).padding(horizontal = 4.dp))
                        TyreColumn("right", values, unit, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun TyreColumn(
    side: String,
    values: Map<String, CloudValue>,
    unit: PressureUnit,
    modifier: Modifier,
) {
    val colors = LocalJConnectColors.current
    // Any side other than "right" is aligned as the left side, but the text is still used as given
    // in the field key.
    val alignRight = side == "right"
    Column(
        modifier = modifier.heightIn(min = 150.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = if (alignRight) Alignment.End else Alignment.Start,
    ) {
        // Keys are built per slot, e.g. "vehicle.tyres.front_left.pressure" and
        // "vehicle.tyres.front_left.temperature"; front is placed above rear.
        listOf("front", "rear").forEach { slot ->
            val prefix = "vehicle.tyres.${slot}_$side"
            val pressure = values["$prefix.pressure"]?.displayValue(unit)
            val temperature = values["$prefix.temperature"]?.displayValue()
            // This text becomes the content description of the tyre block, so accessibility
            // services announce e.g. "Dianteiro esquerdo" for the front-left slot.
            val position = "${if (slot == "front") "Dianteiro" else "Traseiro"} ${if (alignRight) "direito" else "esquerdo"}"
            Column(
                modifier = Modifier.semantics { contentDescription = position },
                horizontalAlignment = if (alignRight) Alignment.End else Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                if (pressure != null) {
                    // substringBeforeLast(' ') drops the text after the last space, so a value
                    // such as "2.4 bar" shows "2.4"; a string with no space is shown whole. Both
                    // texts align on their baseline.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp, if (alignRight) Alignment.End else Alignment.Start),
                    ) {
                        // Number part only; the unit is shown separately
                        Text(
                            pressure.substringBeforeLast(' '),
                            modifier = Modifier.alignByBaseline(),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = if (alignRight) TextAlign.End else TextAlign.Start,
                        )
                        Text(
                            unit.label,
                            modifier = Modifier.alignByBaseline(),
                            color = colors.muted,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // Without a pressure reading the number becomes a dash of the same size and no
                    // unit label is shown.
                    Text("—", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    temperature ?: "—",
                    color = colors.muted,
                    fontSize = 12.sp,
                    textAlign = if (alignRight) TextAlign.End else TextAlign.Start,
                )
            }
        }
    }
}

@Composable
private fun TyreDiagram(modifier: Modifier) {
    val colors = LocalJConnectColors.current
    // Scaling x and y separately maps the design space onto whatever size the canvas gets, so the
    // drawing stretches rather than keeping proportions; with 96 dp width less 8 dp padding it is
    // narrowed to 88/96 horizontally.
    Canvas(modifier = modifier) {
        // Drawing coordinates are in a 96 x 190 design space
        withTransform({ scale(size.width / 96f, size.height / 190f, Offset.Zero) }) {
            // Wheels are drawn first so the body drawn next covers their inner edges: left wheels
            // span x 4–15, right wheels 81–92, and the body 12–84.
            listOf(4f, 81f).forEach { x -> listOf(30f, 128f).forEach { y ->
                drawRoundRect(colors.text, Offset(x, y), Size(11f, 32f), CornerRadius(5f))
            } }
            drawRoundRect(colors.surfaceMuted, Offset(12f, 4f), Size(72f, 182f), CornerRadius(30f))
            // The outline uses the same rectangle as the fill, so the stroke sits on the fill's
            // edge.
            drawRoundRect(
                colors.subtle,
                Offset(12f, 4f),
                Size(72f, 182f),
                CornerRadius(30f),
                style = Stroke(1.5f),
            )
            // Each window is filled with the surface colour first and outlined afterwards so the
            // outline stays visible.
            listOf(frontGlass, rearGlass).forEach { glass ->
                drawPath(glass, colors.surface)
                drawPath(glass, colors.subtle, style = Stroke(1.2f))
            }
            drawRoundRect(
                colors.subtle,
                Offset(27f, 88f),
                Size(42f, 46f),
                CornerRadius(8f),
                style = Stroke(1.2f),
            )
        }
    }
}

/**
 * Parsed once at top level in the same 96 × 190 design space, so the transform in TyreDiagram
 * scales them together with the other shapes.
 */
private val frontGlass = PathParser().parsePathString("M22 62 Q48 50 74 62 L69 82 Q48 76 27 82 Z").toPath()
private val rearGlass = PathParser().parsePathString("M27 140 Q48 146 69 140 L73 156 Q48 164 23 156 Z").toPath()

@Composable
private fun StatusSection(title: String, rows: List<Pair<String, String>>) {
    val colors = LocalJConnectColors.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ModelSectionLabel(title)
        ModelCard(colors) {
            Column {
                // Dividers go only between rows, so n rows get n − 1 lines and a single row gets
                // none.
                rows.forEachIndexed { index, (label, value) ->
                    if (index > 0) HorizontalDivider(color = colors.line)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 13.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With weights 1.1 and 1 the label takes about 52% of the row width left
                        // after spacing, and the value takes the rest, aligned to the end.
                        Text(label, modifier = Modifier.weight(1.1f), fontSize = 15.sp)
                        Text(
                            value,
                            modifier = Modifier.weight(1f),
                            color = colors.muted,
                            fontSize = 14.sp,
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ReadingTimes(values: Collection<CloudValue>, unit: PressureUnit) {
    // rememberSaveable keeps the open or closed state across recreation such as rotation; the
    // block starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val colors = LocalJConnectColors.current
    Column {
        TextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Ocultar horários" else "Horários das leituras")
        }
        if (expanded) {
            Text("Fonte: CarLinko", color = colors.muted, fontSize = 13.sp)
            // A single note is shown if any reading lacks sampledAt, however many do.
            if (values.any { it.sampledAt == null }) Text("Horário da medição não informado", color = colors.muted, fontSize = 13.sp)
            // The warning appears when observedAt differs between readings; null counts as its own
            // distinct value, so one timed reading plus one untimed reading also triggers it.
            if (values.map { it.observedAt }.distinct().size > 1) {
                Text("Leituras de horários diferentes", color = colors.warning, fontSize = 13.sp)
            }
            // Every reading is listed in map order, with pressures formatted in the selected unit.
            values.forEach { value ->
                Spacer(Modifier.height(10.dp))
                Text(value.label, fontSize = 13.sp)
                Text(value.displayValue(unit), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(value.consultationLabel(), color = colors.muted, fontSize = 12.sp)
            }
        }
    }
}
