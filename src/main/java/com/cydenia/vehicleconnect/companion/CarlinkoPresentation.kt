/*
 * Registers every cloud vehicle field the companion shows, giving each a Portuguese label, a
 * display group and either state labels, a numeric unit and range, or boolean labels. It also
 * turns connection state into the text the screen shows. Incoming JSON readings are parsed by
 * toCloudValue and kept only if their field is registered and its spec accepts them. visibleValues
 * then filters the readings held on the connection state by status, source and observation age.
 * The section and label functions all build on that filtered list and on isRunning, so they share
 * the same notion of what is current.
 */
package com.cydenia.vehicleconnect.companion

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * buildMap keeps insertion order, so the order of the calls below is the order fields appear
 * inside each section.
 */
internal val CLOUD_FIELDS: Map<String, CloudField> = buildMap<String, CloudField> {
    // Registers a field whose value is a code; labels maps each code to the text shown, e.g.
    // "locked" to "Travado".
    fun state(
        field: String,
        label: String,
        group: CloudGroup,
        labels: Map<String, String>,
    ) {
        put(
            field,
            CloudField(
                label = label,
                group = group,
                states = labels,
            ),
        )
    }
    // Registers a numeric field with its unit, displayed decimal places and plausible range, e.g.
    // 12 V battery voltage between 5.0 and 18.0 with 2 decimals.
    fun numeric(
        field: String,
        label: String,
        group: CloudGroup,
        unit: String,
        decimals: Int,
        range: ClosedFloatingPointRange<Double>,
    ) {
        put(
            field,
            CloudField(
                label = label,
                group = group,
                unit = unit,
                decimals = decimals,
                range = range,
            ),
        )
    }
    // Stores a boolean field with door set to true, passing trueLabel and falseLabel as openLabel
    // and closedLabel. Non-door switches such as the air conditioning therefore go through the
    // same true/false labelling as openings.
    fun flag(
        field: String,
        label: String,
        group: CloudGroup,
        trueLabel: String,
        falseLabel: String,
    ) {
        put(
            field,
            CloudField(
                label = label,
                group = group,
                door = true,
                openLabel = trueLabel,
                closedLabel = falseLabel,
            ),
        )
    }

    state("vehicle.locks.state", "Travas", CloudGroup.OPENINGS, mapOf("locked" to "Travado", "unlocked" to "Destravado"))
    flag("vehicle.climate.on", "Ar-condicionado", CloudGroup.ENERGY, trueLabel = "Ligado", falseLabel = "Desligado")
    numeric("vehicle.climate.target_temperature", "Temperatura selecionada", CloudGroup.ENERGY, "celsius", 1, 10.0..35.0)
    flag("vehicle.climate.defrost", "Desembaçador", CloudGroup.ENERGY, trueLabel = "Ligado", falseLabel = "Desligado")
    // Each seat name must be a key of CONTROL_LABELS, because getValue throws while this map is
    // being initialised if one is missing; the levels run from 0 to 3 with no unit.
    listOf(
        "seat_heat_left",
        "seat_heat_right",
        "seat_vent_left",
        "seat_vent_right",
    ).forEach { name ->
        put(
            "vehicle.climate.$name",
            CloudField(
                label = CONTROL_LABELS.getValue(name),
                group = CloudGroup.ENERGY,
                range = 0.0..3.0,
            ),
        )
    }
    put("vehicle.energy.soc", CloudField(label = "Bateria", group = CloudGroup.ENERGY, unit = "%", range = 0.0..100.0))
    put(
        "vehicle.energy.electric_range",
        CloudField(label = "Autonomia elétrica", group = CloudGroup.ENERGY, unit = "km", range = 0.0..3000.0),
    )
    put(
        "vehicle.energy.total_range",
        CloudField(label = "Autonomia total", group = CloudGroup.ENERGY, unit = "km", range = 0.0..5000.0),
    )
    numeric("vehicle.battery12.voltage", "Bateria de 12 V", CloudGroup.ENERGY, "V", 2, 5.0..18.0)
    numeric("vehicle.energy.fuel_consumption", "Consumo de combustível", CloudGroup.ENERGY, "L/100km", 1, 0.0..50.0)
    numeric("vehicle.energy.power_consumption", "Consumo de energia", CloudGroup.ENERGY, "kWh/100km", 1, 0.0..80.0)
    // Kept as a named ordered map because the window labels below reuse these texts, lowercased,
    // e.g. "Vidro dianteiro esquerdo".
    val tyrePositions = linkedMapOf(
        "front_left" to "Dianteiro esquerdo",
        "front_right" to "Dianteiro direito",
        "rear_left" to "Traseiro esquerdo",
        "rear_right" to "Traseiro direito",
    )
    tyrePositions.forEach { (name, label) ->
        numeric("vehicle.tyres.$name.pressure", "$label · pressão", CloudGroup.TYRES, "kPa", 1, 0.0..600.0)
        put(
            "vehicle.tyres.$name.temperature",
            CloudField(
                label = "$label · temperatura",
                group = CloudGroup.TYRES,
                unit = "celsius",
                range = -40.0..120.0,
            ),
        )
    }
    // For each position the door entry is added before its window entry, which fixes their order
    // within the openings section.
    linkedMapOf(
        "front_left" to "dianteira esquerda",
        "front_right" to "dianteira direita",
        "rear_left" to "traseira esquerda",
        "rear_right" to "traseira direita",
    ).forEach { (name, label) ->
        put(
            "vehicle.doors.$name.open",
            CloudField(
                label = "Porta $label",
                group = CloudGroup.OPENINGS,
                door = true,
            ),
        )
        state(
            field = "vehicle.windows.$name.state",
            label = "Vidro ${tyrePositions.getValue(name).lowercase(Locale.forLanguageTag("pt-BR"))}",
            group = CloudGroup.OPENINGS,
            labels = mapOf("closed" to "Fechado", "open" to "Aberto", "vent" to "Ventilação"),
        )
    }
    flag("vehicle.doors.tailgate.open", "Porta-malas", CloudGroup.OPENINGS, "Aberto", "Fechado")
    state(
        "vehicle.sunroof.state",
        "Teto solar",
        CloudGroup.OPENINGS,
        mapOf("closed" to "Fechado", "open" to "Aberto", "tilted" to "Inclinado"),
    )
    state(
        "vehicle.charging.connector",
        "Conector",
        CloudGroup.CHARGING,
        mapOf("disconnected" to "Desconectado", "ac" to "AC", "dc" to "DC"),
    )
    state(
        field = "vehicle.charging.state",
        label = "Estado da carga",
        group = CloudGroup.CHARGING,
        labels = mapOf(
            "idle" to "Em espera",
            "charging" to "Carregando",
            "complete" to "Concluído",
            "canceled" to "Cancelado",
            "hot" to "Temperatura alta",
            "stopping" to "Encerrando",
        ),
    )
}

/**
 * These four keys are all registered above, in the energy group.
 */
internal val CLOUD_QUICK_FIELDS = listOf(
    "vehicle.energy.soc",
    "vehicle.energy.electric_range",
    "vehicle.energy.total_range",
    "vehicle.battery12.voltage",
)

/**
 * Returns the live key set of CLOUD_FIELDS on each access, so every registered field counts as
 * displayable.
 */
internal val CLOUD_DISPLAY_FIELDS: Set<String>
    get() = CLOUD_FIELDS.keys

/**
 * The zone is read once, when this property is initialised, so later system time zone changes are
 * not reflected; a sample output is "05/03/2024 às 14:07:09".
 */
internal val CLOUD_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm:ss")
    .withLocale(Locale.forLanguageTag("pt-BR"))
    .withZone(ZoneId.systemDefault())

/**
 * getValue throws NoSuchElementException for a field that is not registered.
 */
internal fun cloudFieldLabel(field: String): String =
    CLOUD_FIELDS.getValue(field).label

/**
 * Either HTTP 401 or 403, or any of the listed error codes with any status, counts as lost access.
 */
internal fun carlinkoAccessLost(status: Int, code: String): Boolean =
    status == 401 ||
        status == 403 ||
        code in setOf(
            "active_identity_not_found",
            "device_not_found",
            "vehicle_not_found",
            "membership_not_found",
        )

/**
 * Returns null when the reading object is missing, the field is unregistered, the source differs,
 * the value is not a number, boolean or string, or the spec rejects the value and unit.
 */
internal fun JSONObject.toCloudValue(): CloudValue? {
    val reading = optJSONObject("reading") ?: return null
    val field = reading.optString("field")
    val spec = CLOUD_FIELDS[field] ?: return null
    // A payload without "source" is treated as coming from the cloud; a present but different
    // source is dropped.
    val source = if (has("source")) optString("source") else "carlinko_cloud"
    if (source != "carlinko_cloud") return null
    // Numbers go through their string form, so a Double 3.7 becomes the exact decimal 3.7; a
    // non-numeric string form such as NaN makes BigDecimal throw and the reading is dropped.
    val datum = when (val value = reading.opt("value")) {
        is Number -> runCatching { CloudDatum.Number(BigDecimal(value.toString())) }.getOrNull()
        is Boolean -> CloudDatum.BooleanValue(value)
        is String -> CloudDatum.Text(value)
        else -> null
    } ?: return null
    val unit = reading.optionalCloudString("unit")
    if (!spec.accepts(datum, unit)) return null
    return CloudValue(
        field = field,
        datum = datum,
        unit = unit,
        observedAt = optionalCloudInstant("observedAt"),
        sampledAt = optionalCloudInstant("sampledAt"),
        source = source,
        confirmed = optBoolean("confirmed", false),
    )
}

/**
 * Missing keys give an empty string from optString, and the literal text "null" is also treated as
 * absent.
 */
internal fun JSONObject.optionalCloudString(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }

/**
 * An unparsable timestamp yields null rather than an error; visibleValues later discards readings
 * without observedAt.
 */
internal fun JSONObject.optionalCloudInstant(key: String): Instant? =
    optionalCloudString(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

internal fun CarlinkoConnectionState.visibleValues(now: Instant = Instant.now()): List<CloudValue> {
    // Only these four statuses show readings, and a disabled state or one with no selection shows
    // none.
    if (!enabled || selected == null || status !in setOf("running", "ready", "paused", "expired")) return emptyList()
    return values
        .filter { value ->
            val spec = CLOUD_FIELDS[value.field]
            val observed = value.observedAt
            // Readings must be at most seven days old (604800 seconds) and no more than 60 seconds
            // in the future, allowing for small clock drift.
            spec?.accepts(value.datum, value.unit) == true &&
                value.source == "carlinko_cloud" &&
                observed != null &&
                !observed.isBefore(now.minusSeconds(7L * 24L * 60L * 60L)) &&
                !observed.isAfter(now.plusSeconds(60L))
        }
        // The first reading of each field wins.
        .distinctBy { it.field }
}

/**
 * Sections follow CloudGroup.entries order, fields within a section follow CLOUD_FIELDS order, and
 * groups with no visible reading are left out.
 */
internal fun CarlinkoConnectionState.sections(now: Instant = Instant.now()): List<CloudSection> {
    val byField = visibleValues(now).associateBy { it.field }
    return CloudGroup.entries.mapNotNull { group ->
        val values = CLOUD_FIELDS.filterValues { it.group == group }.keys.mapNotNull(byField::get)
        values.takeIf { it.isNotEmpty() }?.let { CloudSection(group, it) }
    }
}

/**
 * Automatic sync counts as running for as long as the status is "running". Any other mode also
 * needs expiresAt to parse and be after now, so a missing or malformed expiry means not running.
 */
internal fun CarlinkoConnectionState.isRunning(now: Instant = Instant.now()): Boolean {
    if (status != "running") return false
    if (syncMode == "automatic") return true
    val expiry = expiresAt ?: return false
    return runCatching { Instant.parse(expiry).isAfter(now) }.getOrDefault(false)
}

/**
 * The order of branches is the priority: disabled beats disconnected, and a running session beats
 * having data to show.
 */
internal fun CarlinkoConnectionState.dataLabel(now: Instant = Instant.now()): String = when {
    !enabled -> "Não habilitado"
    status == "disconnected" -> "Não conectado"
    isRunning(now) -> if (syncMode == "automatic") "Sincronização ativa" else "Teste em andamento"
    visibleValues(now).isNotEmpty() -> "Últimos dados disponíveis"
    status == "connecting" -> "Conectando conta"
    else -> "Sem leituras disponíveis"
}

/**
 * A lastPollAt that fails to parse falls back to the same text as no poll at all.
 */
internal fun CarlinkoConnectionState.consultationLabel(): String =
    lastPollAt
        ?.let { runCatching { "Consultado em ${CLOUD_TIME.format(Instant.parse(it))}" }.getOrNull() }
        ?: "Nenhuma consulta concluída"

/**
 * Age is measured from the oldest visible reading, so one stale field marks the whole summary.
 */
internal fun CarlinkoConnectionState.updateSummary(now: Instant = Instant.now()): String {
    val oldest = visibleValues(now).mapNotNull(CloudValue::observedAt).minOrNull()
        ?: return "Sem dados disponíveis"
    // Clamped because readings up to 60 seconds in the future are accepted, which would otherwise
    // give a negative age.
    val age = Duration.between(oldest, now).seconds.coerceAtLeast(0)
    // Integer division truncates, e.g. 4000 seconds gives "há 1 h" and 172799 seconds gives "há 1
    // dias".
    val relative = when {
        age < 60L -> "agora"
        age < 3_600L -> "há ${age / 60L} min"
        age < 86_400L -> "há ${age / 3_600L} h"
        else -> "há ${age / 86_400L} dias"
    }
    // Anything older than 15 minutes is flagged, e.g. 4000 seconds gives "Última consulta há 1 h ·
    // Dados antigos".
    return "Última consulta $relative" + if (age > 900L) " · Dados antigos" else ""
}

/**
 * An error takes precedence over every other condition; isRunning only picks between retrying and
 * paused.
 */
internal fun CarlinkoConnectionState.remoteLabel(now: Instant = Instant.now()): String = when {
    error != null -> if (isRunning(now)) "Tentando reconectar" else "Conexão pausada"
    // online is only checked for false, so a null value falls through to the remaining branches.
    online == false -> "Sem conexão na última consulta"
    !isRunning(now) -> "Sincronização pausada"
    lastPollAt == null -> "Aguardando consulta"
    else -> "Sincronização ativa"
}
