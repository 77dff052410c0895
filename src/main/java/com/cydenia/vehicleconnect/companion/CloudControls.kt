/*
 * Parses the cloud's control payload into action options and command receipts, decides whether a
 * control may be confirmed, and maps result codes to Portuguese messages. toCloudControls reads
 * the action list, the validation window and the last command through toCloudControlReceipt. The
 * controlsReady, controlsEnabled and canConfirm chain then gates each action on connection state,
 * busy flags and validation. Temperature values share one rule: a valid range with a 0.5 or 1.0
 * step, and initialControlTemperature snaps values onto that grid. preserveNewerReceipt and
 * withReceipt merge receipts.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Its keys are the only actions accepted when options and receipts are parsed.
 */
val CONTROL_LABELS = linkedMapOf(
    "lock" to "Travar",
    "unlock" to "Destravar",
    "tailgate_open" to "Abrir porta-malas",
    "tailgate_close" to "Fechar porta-malas",
    "climate_on" to "Ligar ar-condicionado",
    "climate_off" to "Desligar ar-condicionado",
    "climate_temperature" to "Ajustar temperatura",
    "windows_open" to "Abrir todos os vidros",
    "windows_close" to "Fechar todos os vidros",
    "windows_vent" to "Ventilar todos os vidros",
    "sunroof_open" to "Abrir teto solar",
    "sunroof_close" to "Fechar teto solar",
    "sunroof_tilt" to "Inclinar teto solar",
    "defrost_on" to "Ligar desembaçador",
    "defrost_off" to "Desligar desembaçador",
    "seat_heat_left" to "Aquecimento do banco esquerdo",
    "seat_heat_right" to "Aquecimento do banco direito",
    "seat_vent_left" to "Ventilação do banco esquerdo",
    "seat_vent_right" to "Ventilação do banco direito",
    "find_car" to "Localizar com luzes e som",
    "stop_charging" to "Interromper carregamento",
)

/**
 * A null minimum, maximum or step fails. Both bounds must lie in 10..35 with maximum not below
 * minimum, so a single-point range such as 20..20 passes.
 */
fun CloudControlOption.validTemperatureRange(): Boolean {
    val lower = minimum
    val upper = maximum
    return lower != null &&
        upper != null &&
        lower.isFinite() &&
        upper.isFinite() &&
        lower in 10.0..35.0 &&
        upper in lower..35.0 &&
        step in setOf(0.5, 1.0)
}

fun initialControlTemperature(
    range: CloudControlOption,
    current: Double?,
): Double {
    require(range.validTemperatureRange())
    val lower = checkNotNull(range.minimum)
    val upper = checkNotNull(range.maximum)
    val increment = checkNotNull(range.step)
    // A null or non-finite current value falls back to the lower bound.
    val base = current?.takeIf(Double::isFinite) ?: lower
    // Snaps to the step grid counted from lower, then clamps. With 16..30 step 0.5, 22.3 gives
    // round(12.6)=13 and so 22.5, while 40 gives 40 and clamps to 30.
    return (lower + kotlin.math.round((base - lower) / increment) * increment).coerceIn(lower, upper)
}

fun CloudControlState.preserveNewerReceipt(current: CloudControlReceipt?): CloudControlState {
    if (current == null) return this
    val incoming = last
    // newer means the known receipt should replace the incoming one. An incoming state without a
    // receipt always loses.
    val newer = if (incoming == null) {
        true
    } else if (incoming.id == current.id) {
        incoming.phase < current.phase ||
            incoming.phase == current.phase &&
            (current.at != null && incoming.at != null && current.at.isAfter(incoming.at))
    } else {
        // Different commands: the current receipt is kept unless the incoming one was issued later.
        current.issuedAt != null && (incoming.issuedAt == null || !incoming.issuedAt.isAfter(current.issuedAt))
    }
    // Only last is replaced; the incoming actions and validation stay.
    return if (newer) copy(last = current) else this
}

/**
 * Returns null unless action is a known control, state is one of the eight listed statuses, and
 * commandId and requestId are present and parse as UUIDs. The original strings are stored.
 */
fun JSONObject.toCloudControlReceipt(): CloudControlReceipt? {
    val action = optString("action")
    val state = optString("state")
    if (action !in CONTROL_LABELS || state !in setOf("requested", "sent", "accepted", "observed", "rejected", "unconfirmed", "expired", "cancelled")) return null
    val id = optionalCloudString("commandId") ?: return null
    val requestId = optionalCloudString("requestId") ?: return null
    // One runCatching covers both parses, so a failure in either rejects the receipt.
    val parsedIdentifiers = runCatching {
        UUID.fromString(id)
        UUID.fromString(requestId)
    }
    if (parsedIdentifiers.isFailure) return null
    val code = optionalCloudString("resultCode")
    // at takes completion time first, then acceptance, then issue.
    val at = optionalCloudInstant("completedAt")
        ?: optionalCloudInstant("acceptedAt")
        ?: optionalCloudInstant("issuedAt")
    // reason is kept only as a JSON string, trimmed and cut to 300 characters, with blank becoming
    // null.
    return CloudControlReceipt(
        id = id,
        requestId = requestId,
        action = action,
        status = state,
        code = code,
        at = at,
        issuedAt = optionalCloudInstant("issuedAt"),
        reason = (opt("reason") as? String)?.trim()?.take(300)?.takeIf { it.isNotBlank() },
        acceptedAt = optionalCloudInstant("acceptedAt"),
        completedAt = optionalCloudInstant("completedAt"),
    )
}

fun JSONObject.toCloudControls(): CloudControlState {
    val entries = optJSONArray("actions")
    // distinctBy after the loop keeps only the first entry for each action.
    val actions = buildList {
        // At most the first 32 slots are read, and the cap counts before filtering, so skipped
        // entries use it up. A missing array reads nothing.
        for (index in 0 until minOf(entries?.length() ?: 0, 32)) {
            val item = entries?.optJSONObject(index) ?: continue
            val actionName = item.optString("action")
            if (actionName !in CONTROL_LABELS) continue
            // Bounds and step count only when given as JSON numbers.
            val minimum = (item.opt("minimum") as? Number)?.toDouble()
            val maximum = (item.opt("maximum") as? Number)?.toDouble()
            val increment = (item.opt("step") as? Number)?.toDouble()
            // Same rule as validTemperatureRange on the raw numbers; a temperature option that
            // fails it is still listed, but disabled.
            val validDomain = if (actionName == "climate_temperature") {
                minimum != null && maximum != null &&
                    minimum.isFinite() && maximum.isFinite() &&
                    minimum in 10.0..35.0 && maximum in minimum..35.0 &&
                    increment in setOf(0.5, 1.0)
            } else true
            add(
                CloudControlOption(
                    action = actionName,
                    enabled = item.opt("enabled") == true && validDomain,
                    reason = item.optionalCloudString("reason"),
                    minimum = minimum,
                    maximum = maximum,
                    step = increment,
                )
            )
        }
    }.distinctBy(CloudControlOption::action)
    val validation = optJSONObject("validation")
    // A malformed lastCommand becomes null without failing the rest of the parse.
    val last = optJSONObject("lastCommand")?.toCloudControlReceipt()
    // Validation flags are true only for a JSON boolean true.
    return CloudControlState(
        actions,
        last,
        CloudValidation(
            validation?.opt("available") == true,
            validation?.opt("active") == true,
            validation?.optionalCloudInstant("expiresAt"),
        )
    )
}

/**
 * Null and unknown codes both get the generic refusal.
 */
fun controlError(code: String?): String = when (code) {
    "owner_required" -> "Você não tem mais acesso a este veículo"
    "control_rate_limited", "rate_limited" -> "Limite de solicitações atingido. Aguarde antes de tentar novamente"
    "control_busy" -> "Aguarde o resultado da ação anterior"
    "capabilities_required" -> "Função indisponível. Atualize a conexão do carro"
    "invalid_level" -> "O ajuste não é permitido pelo veículo"
    "presence_required" -> "Confirme sua presença junto ao carro estacionado"
    "session_rejected", "authentication_rejected" -> "Sessão CarLinko recusada. Reconecte a conta dedicada"
    "validation_busy" -> "Outro celular iniciou uma sessão de testes. Aguarde o encerramento"
    "invalid_temperature" -> "O ajuste não é permitido pelo veículo"
    "connection_not_ready" -> "Não foi possível acessar o carro. Confira a conexão"
    "controls_disabled", "validation_required" -> "Esta função aguarda validação acompanhada no carro"
    "validation_expired" -> "A sessão de testes terminou. Inicie outra quando estiver junto ao carro estacionado"
    "unsupported_control" -> "Função indisponível. Atualize a conexão do carro"
    "vehicle_unreachable" -> "Não foi possível acessar o carro. Confira a conexão"
    null -> "A solicitação foi recusada. Confira o carro antes de tentar novamente"
    else -> "A solicitação foi recusada. Confira o carro antes de tentar novamente"
}

/**
 * online must be exactly true; null counts as offline.
 */
fun CarlinkoConnectionState.controlsReady(now: Instant): Boolean =
    isRunning(now) && online == true && error == null

/**
 * A receipt still sending blocks every control. The validation window applies only when validation
 * is available, and then it must be active at now.
 */
fun CarlinkoConnectionState.controlsEnabled(busy: Boolean, now: Instant): Boolean =
    controlsReady(now) &&
        !busy &&
        controls.last?.sending != true &&
        (!controls.validation.available || controls.validation.activeAt(now))

fun CarlinkoConnectionState.canConfirm(action: String, busy: Boolean, now: Instant): Boolean =
    controlsEnabled(busy, now) && controls.actions.any { it.action == action && it.enabled }

fun CarlinkoConnectionState.canConfirm(intent: CloudControlIntent, busy: Boolean, now: Instant): Boolean {
    if (!canConfirm(intent.action, busy, now)) return false
    if (intent.action == "climate_temperature") {
        // first cannot throw: the check above already found an enabled option for this action.
        val option = controls.actions.first { it.action == intent.action && it.enabled }
        val requested = intent.temperatureC ?: return false
        if (!option.validTemperatureRange()) return false
        val lower = checkNotNull(option.minimum)
        val upper = checkNotNull(option.maximum)
        // Exact grid check: with 16..30 step 0.5, 22.5 passes, but 22.3 snaps to 22.5 and fails.
        return requested in lower..upper && initialControlTemperature(option, requested) == requested
    }
    if (intent.action.startsWith("seat_")) {
        // Seat actions accept levels 0 through 3 only.
        return intent.level in 0..3
    }
    return true
}

fun List<CloudControlReceipt>.withReceipt(receipt: CloudControlReceipt): List<CloudControlReceipt> {
    val current = firstOrNull { it.id == receipt.id }
    // A receipt the client stopped watching yields to any non-pending receipt for its id;
    // otherwise preserveNewerReceipt chooses, and with no existing entry the new receipt is taken.
    val preferred = if (current?.code == "client_observation_ended" && !receipt.pending) receipt
    else CloudControlState(last = receipt).preserveNewerReceipt(current).last ?: receipt
    // The chosen receipt goes first, other entries with its id are dropped, and the list is capped
    // at 60.
    return (listOf(preferred) + filterNot { it.id == receipt.id }).take(60)
}

/**
 * The client_observation_ended code is what lets withReceipt replace this receipt with a later
 * settled one.
 */
fun CloudControlReceipt.withoutConfirmation(now: Instant): CloudControlReceipt =
    copy(status = "unconfirmed", code = "client_observation_ended", at = now)
