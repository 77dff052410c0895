/*
 * Turns connection state and control receipts into screen models. controlTiles first builds a map
 * from field name to each value visible at now, then makes at most one tile per group, in group
 * order, each with a state text, an on flag and an action to send. controlProgress folds a
 * receipt, an error and a timeout flag into three steps (sent, accepted by the car, confirmed)
 * plus an optional notice.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant

/**
 * Null when the field is missing or is not a boolean, so callers test == true and treat unknown as
 * off.
 */
private fun fieldFlag(values: Map<String, CloudValue>, field: String): Boolean? =
    ((values[field]?.datum as? CloudDatum.BooleanValue)?.value)

/**
 * Gives "Indisponível" when the field is missing.
 */
private fun fieldLabel(values: Map<String, CloudValue>, field: String): String =
    values[field]?.displayValue() ?: "Indisponível"

const val CONFIRMATION_NOT_RECEIVED = "Confirmação não recebida"
const val UNCONFIRMED_CONTROL = "Enviado · sem confirmação"

val carPositions = listOf("front_left", "front_right", "rear_left", "rear_right")

/**
 * Checks run in priority order, so any open window wins over vent. Example: front_left open and
 * the rest vent gives "Abertos". All four present with none open or vent gives "Fechados" whatever
 * their text. Three readings present gives "Leituras parciais".
 */
fun windowSummary(values: Map<String, CloudValue>): String {
    fun state(position: String) = (values["vehicle.windows.$position.state"]?.datum as? CloudDatum.Text)?.value
    return when {
        carPositions.any { state(it) == "open" } -> "Abertos"
        carPositions.any { state(it) == "vent" } -> "Em ventilação"
        carPositions.all { values["vehicle.windows.$it.state"] != null } -> "Fechados"
        carPositions.any { values["vehicle.windows.$it.state"] != null } -> "Leituras parciais"
        else -> "Indisponível"
    }
}

fun controlTiles(connection: CarlinkoConnectionState, busy: Boolean, now: Instant): List<ControlTile> {
    val values = connection.visibleValues(now).associateBy { it.field }
    val lock = homeLock(values["vehicle.locks.state"]?.datum)
    val climateOn = fieldFlag(values, "vehicle.climate.on")
    val defrostOn = fieldFlag(values, "vehicle.climate.defrost")
    val seatActions = connection.controls.actions.filter { ControlGroup.SEATS.matches(it.action) }
    // Each seat action name is read as a field under vehicle.climate; missing or non-numeric
    // levels are dropped, and any level above zero counts as on.
    val seatLevels = seatActions.mapNotNull { (values["vehicle.climate.${it.action}"]?.datum as? CloudDatum.Number)?.value }
    val seatsOn = seatLevels.any { it.signum() > 0 }
    val tailgateOpen = fieldFlag(values, "vehicle.doors.tailgate.open")
    return ControlGroup.entries.mapNotNull { group ->
        val actions = connection.controls.actions.filter { group.matches(it.action) }
        // A group with no actions in the car's controls gets no tile.
        if (actions.isEmpty()) return@mapNotNull null
        // Only actions that canConfirm allows for this busy flag and time are offered; the tile is
        // enabled only if one remains.
        val availableActions = actions.filter { control ->
            connection.canConfirm(control.action, busy, now)
        }
        // Each branch yields the state text, the on flag and a preferred action; null leaves the
        // choice to the first available action.
        val (descriptor, isOn, action) = when (group) {
            ControlGroup.LOCKS -> Triple(lock.state, false, lock.action)
            ControlGroup.CLIMATE -> {
                val temperature = values["vehicle.climate.target_temperature"]?.displayValue()
                // Example: climate on with a target temperature of "22 °C" gives the climate label
                // plus " · 22 °C", and the preferred action becomes climate_off.
                Triple(
                    fieldLabel(values, "vehicle.climate.on") + if (climateOn == true && temperature != null) " · $temperature" else "",
                    climateOn == true,
                    if (climateOn == true) "climate_off" else "climate_on",
                )
            }
            ControlGroup.TAILGATE -> Triple(
                fieldLabel(values, "vehicle.doors.tailgate.open"),
                tailgateOpen == true,
                if (tailgateOpen == true) "tailgate_close" else "tailgate_open",
            )
            ControlGroup.WINDOWS -> Triple(windowSummary(values), false, null)
            ControlGroup.SUNROOF -> Triple(fieldLabel(values, "vehicle.sunroof.state"), false, null)
            ControlGroup.DEFROST -> Triple(
                fieldLabel(values, "vehicle.climate.defrost"),
                defrostOn == true,
                if (defrostOn == true) "defrost_off" else "defrost_on",
            )
            // "Desligado" needs a numeric level for every seat action with none above zero;
            // partial readings give "Indisponível".
            ControlGroup.SEATS -> Triple(if (seatsOn) "Ligado" else if (seatLevels.isNotEmpty() && seatLevels.size == seatActions.size) "Desligado" else "Indisponível", seatsOn, null)
            ControlGroup.FIND -> Triple("Luzes e som", false, "find_car")
            ControlGroup.CHARGING -> Triple(fieldLabel(values, "vehicle.charging.state"), false, "stop_charging")
        }
        // The preferred action is kept only if it is available. Example: climate on prefers
        // climate_off, but if only climate_on is available the tile sends climate_on.
        ControlTile(
            group,
            descriptor,
            isOn,
            availableActions.isNotEmpty(),
            action?.takeIf { selected -> availableActions.any { it.action == selected } }
                ?: availableActions.firstOrNull()?.action,
        )
    }
}

fun controlProgress(receipt: CloudControlReceipt?, error: String? = null, timedOut: Boolean = false): ControlProgress {
    val status = receipt?.status
    val accepted = receipt?.acceptedAt != null || status in setOf("accepted", "observed")
    // A rejection counts as sent only when it carries a reason or a car_refused_ code.
    val sent = accepted || status in setOf("sent", "unconfirmed") || (status == "rejected" && (receipt?.reason != null || receipt?.code?.startsWith("car_refused_") == true))
    val rejected = status == "rejected"
    // A null receipt with no error and no timeout is not terminal, so the steps stay waiting.
    val terminal = receipt?.pending == false || error != null || timedOut
    // Branch order sets precedence: observed outranks a rejection, and a rejection outranks a
    // timeout.
    val confirmedLabel = if (status == "observed" && receipt?.code == "car_confirmed") {
        "Confirmado pelo carro"
    } else if (status == "observed") {
        "Estado solicitado observado"
    } else if (rejected && (receipt?.code?.startsWith("car_refused_") == true)) {
        "Recusado pelo carro"
    } else if (rejected) {
        "Comando recusado"
    } else if (status == "unconfirmed" || (timedOut && sent)) {
        CONFIRMATION_NOT_RECEIVED
    } else if (accepted && !terminal) {
        "Aguardando o carro confirmar"
    } else {
        "Confirmação do carro"
    }
    // The notice is the receipt message for rejected, expired or cancelled commands. Otherwise it
    // is the error, hidden when a timeout follows a send because the third step already reads
    // CONFIRMATION_NOT_RECEIVED.
    return ControlProgress(
        steps = listOf(
            ControlStep(
                if (sent || terminal) "Enviado" else "Enviando",
                when {
                    // An error before any receipt shows "Enviado" as INACTIVE, not as complete.
                    sent -> ControlStepState.COMPLETE
                    terminal -> ControlStepState.INACTIVE
                    else -> ControlStepState.WAITING
                },
                receipt?.issuedAt,
            ),
            ControlStep(
                "Aceito pelo carro",
                if (accepted) ControlStepState.COMPLETE else if (sent && !terminal) ControlStepState.WAITING else ControlStepState.INACTIVE,
                receipt?.acceptedAt,
            ),
            ControlStep(confirmedLabel, when {
                // Only an observed status completes the last step, and only then is completedAt
                // attached.
                status == "observed" -> ControlStepState.COMPLETE
                accepted && !terminal -> ControlStepState.WAITING
                else -> ControlStepState.INACTIVE
            }, receipt?.completedAt.takeIf { receipt?.status == "observed" }),
        ),
        notice = if (rejected || status in setOf("expired", "cancelled")) receipt?.message else error.takeIf { !timedOut || !sent },
    )
}
