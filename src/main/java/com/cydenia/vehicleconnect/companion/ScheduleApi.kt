/*
 * Maps the companion's charging and climate-schedule calls onto one injected request function that
 * takes a method, a resource path and a body, and converts JSON both ways. Most writes check their
 * input with require before anything is sent, build a JSON body, and parse the server's reply into
 * the same model types that reads produce. Paged endpoints share one cursor scheme: the nextCursor
 * from one response is validated and passed back as the cursor query of the next request.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.LocalTime
import java.time.YearMonth
import java.util.UUID

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sets confirmed=true on the body; the limit, battery-schedule and climate writes all send it.
 */
internal fun JSONObject.confirmed() = put("confirmed", true)

/**
 * Builds an eager list of the array's elements; getJSONObject throws if any element is not an
 * object.
 */
internal fun JSONArray.objects() = List(length()) { getJSONObject(it) }

/**
 * An absent, null or empty nextCursor all mean there is no further page.
 */
internal fun JSONObject.cursor() = optionalString("nextCursor").orEmpty().ifEmpty { null }

/**
 * isNull treats a missing key and a JSON null alike, so both give null.
 */
private fun JSONObject.optionalString(name: String) = if (isNull(name)) null else getString(name)

internal fun JSONObject.number(name: String) = if (isNull(name)) null else getDouble(name)

private fun JSONObject.instant(name: String) = optionalString(name)?.let(Instant::parse)

/**
 * A null cursor gives an empty query. Otherwise the cursor must be 1 to 120 letters, digits, '_'
 * or '-', or an IllegalArgumentException is thrown, so "a_1" yields "?cursor=a_1".
 */
internal fun cursorQuery(cursor: String?) = cursor?.also {
    require(Regex("[A-Za-z0-9_-]{1,120}").matches(it))
}?.let { "?cursor=$it" }.orEmpty()

/**
 * Weekdays are written sorted, so {5, 1} becomes [1,5]; seconds of the time are not sent.
 */
internal fun ScheduleTime.toJson() = JSONObject()
    .put("hour", time.hour)
    .put("minute", time.minute)
    .put("weekdays", JSONArray(weekdays.sorted()))

/**
 * Reverses toJson. LocalTime.of throws for an hour or minute out of range, and repeated weekdays
 * collapse into the set.
 */
private fun JSONObject.timing() = ScheduleTime(
    LocalTime.of(getInt("hour"), getInt("minute")),
    getJSONArray("weekdays").let { days -> List(days.length(), days::getInt).toSet() }
)

/**
 * batterySchedule stays null when its key is missing or is not an object.
 */
internal fun JSONObject.chargingSettings() = ChargingSettings(
    targetSoc = if (isNull("targetSoc")) null else getInt("targetSoc"),
    batterySchedule = optJSONObject("batterySchedule")?.let {
        BatterySchedule(it.getBoolean("enabled"), it.timing(), it.getInt("durationMinutes"))
    }
)

/**
 * Any readback other than matched or different maps to UNAVAILABLE, but a missing readback key
 * throws.
 */
internal fun JSONObject.writeResult() = ChargingWriteResult(
    when (getString("readback")) {
        "matched" -> ChargingReadback.MATCHED
        "different" -> ChargingReadback.DIFFERENT
        else -> ChargingReadback.UNAVAILABLE
    },
    getJSONObject("settings").chargingSettings()
)

internal fun JSONObject.chargingPreferences() = ChargingPreferences(
    number("usableCapacityKwh"),
    number("tariffBrlPerKwh")
)

/**
 * Only startedAt and estimated are required, and a missing required key throws JSONException; the
 * server's estimatedEnergyKwh and estimatedCostBrl fill energyKwh and costBrl.
 */
internal fun JSONObject.chargingSession() = ChargingSession(
    startedAt = Instant.parse(getString("startedAt")),
    endedAt = instant("endedAt"),
    durationSeconds = if (isNull("durationSeconds")) null else getLong("durationSeconds"),
    initialSoc = number("initialSoc"),
    finalSoc = number("finalSoc"),
    energyKwh = number("estimatedEnergyKwh"),
    costBrl = number("estimatedCostBrl"),
    interrupted = if (isNull("interrupted")) null else getBoolean("interrupted"),
    estimated = getBoolean("estimated")
)

/**
 * timing() reads hour, minute and weekdays from the top level of the schedule object, next to its
 * id.
 */
internal fun JSONObject.climateSchedule() = ClimateSchedule(
    id = getString("id"),
    draft = ClimateScheduleDraft(timing(), number("temperatureC"), getBoolean("active")),
    createdAt = Instant.parse(getString("createdAt")),
    nextRunAt = instant("nextRunAt"),
    warning = getString("warning")
)

/**
 * Returns null unless the notice's category is climate_schedule and its result names a
 * ClimateResult entry, compared ignoring case.
 */
internal fun JSONObject.climateNotice(): ClimateNotice? {
    if (optString("category") != "climate_schedule") return null
    val result = ClimateResult.entries.find { it.name.equals(optString("result"), ignoreCase = true) } ?: return null
    return ClimateNotice(Instant.parse(getString("occurredAt")), result, getString("text"))
}

internal class ScheduleApi(private val request: suspend (String, String, String) -> String) {
    suspend fun settings(): ChargingSettings = readObject("charging/settings").chargingSettings()

    suspend fun limit(targetSoc: Int): ChargingWriteResult {
        require(targetSoc in chargeLimits)
        val body = JSONObject().put("targetSoc", targetSoc).confirmed()
        return writeObject("PUT", "charging/limit", body).writeResult()
    }

    suspend fun batterySchedule(schedule: BatterySchedule): ChargingWriteResult {
        require(schedule.valid)
        val body = (
            schedule.timing.toJson()
                .put("enabled", schedule.enabled)
                .put("durationMinutes", schedule.durationMinutes)
        ).confirmed()
        return writeObject("PUT", "charging/schedule", body).writeResult()
    }

    suspend fun summary(month: YearMonth): ChargingSummary = readObject(
        "charging/summary?month=$month"
    ).let {
        ChargingSummary(
            totalSessions = it.getInt("totalSessions"),
            energyKwh = it.number("estimatedEnergyKwh"),
            costBrl = it.number("estimatedCostBrl")
        )
    }

    /**
     * Items map one-to-one to sessions; a null nextCursor marks the last page.
     */
    suspend fun sessions(cursor: String?): ChargingPage = readObject(
        "charging/sessions${cursorQuery(cursor)}"
    ).let { response ->
        ChargingPage(
            items = response.getJSONArray("items").objects().map(JSONObject::chargingSession),
            nextCursor = response.cursor()
        )
    }

    suspend fun preferences(): ChargingPreferences =
        readObject("charging/preferences").chargingPreferences()

    /**
     * A null field is sent as an explicit JSON null rather than left out, and the reply is parsed
     * as the stored preferences.
     */
    suspend fun savePreferences(value: ChargingPreferences): ChargingPreferences {
        val body = JSONObject()
            .put("usableCapacityKwh", value.capacityKwh ?: JSONObject.NULL)
            .put("tariffBrlPerKwh", value.tariffBrlPerKwh ?: JSONObject.NULL)
        return writeObject("PUT", "charging/preferences", body).chargingPreferences()
    }

    /**
     * This endpoint returns a bare JSON array, so it cannot go through readObject.
     */
    suspend fun climates(): List<ClimateSchedule> =
        JSONArray(request("GET", "climate-schedules", "")).objects().map(JSONObject::climateSchedule)

    suspend fun saveClimate(
        original: ClimateSchedule?,
        draft: ClimateScheduleDraft,
        confirmed: Boolean
    ): ClimateSchedule {
        // isValid gets the previous draft when editing and null when creating.
        require(draft.isValid(confirmed, original?.draft))
        val body = (
            draft.timing.toJson()
                .put("active", draft.active)
                .put("temperatureC", draft.temperatureC ?: JSONObject.NULL)
        ).confirmed()
        // Without an original the schedule is created with POST; otherwise PUT replaces it at its
        // id's path.
        return if (original == null) {
            writeObject("POST", "climate-schedules", body).climateSchedule()
        } else {
            writeObject("PUT", climatePath(original.id), body).climateSchedule()
        }
    }

    /**
     * The response is ignored; climatePath throws for a non-UUID id before any request is made.
     */
    suspend fun deleteClimate(id: String) {
        request("DELETE", climatePath(id), "")
    }

    /**
     * Pages through notices until each schedule has a result or no later page could hold one, and
     * returns the results keyed by schedule id.
     */
    suspend fun climateResults(
        schedules: List<ClimateSchedule>
    ): Map<String, ClimateNotice> {
        val found = mutableMapOf<String, ClimateNotice>()
        var cursor: String? = null
        val cursors = mutableSetOf<String?>()
        var retained = schedules
        // With no schedules, no request is made.
        if (retained.isEmpty()) return found
        do {
            // Throws CancellationException between pages once the caller is cancelled.
            currentCoroutineContext().ensureActive()
            // A repeated cursor fails this check, which stops a server that cycles its cursors
            // from paging forever; the first pass registers null.
            check(cursors.add(cursor))
            val response = readObject("notices${cursorQuery(cursor)}")
            val pageItems = response.getJSONArray("items").objects()
            val pageNotices = pageItems.mapNotNull(JSONObject::climateNotice)
            retained.forEach { schedule ->
                lastClimateResult(schedule, pageNotices)?.let { found[schedule.id] = it }
            }
            // Takes the oldest occurredAt across all items, not only climate notices. An empty
            // page gives null, which keeps every unresolved schedule.
            val oldestInPage = pageItems.minOfOrNull {
                Instant.parse(it.getString("occurredAt"))
            }
            // Older pages can only matter for schedules without a result that already existed
            // when the oldest notice of this page occurred.
            retained = retained.filter {
                // With the oldest notice at t=10, an unresolved schedule created at t=12 is
                // dropped and one created at t=8 is kept for the next page.
                it.id !in found && (oldestInPage == null || oldestInPage >= it.createdAt)
            }
            cursor = response.cursor()
        } while (cursor != null && retained.isNotEmpty())
        return found
    }

    /**
     * Every GET sends an empty body, and a reply that is not a JSON object throws JSONException.
     */
    private suspend fun readObject(resource: String) = JSONObject(request("GET", resource, ""))

    private suspend fun writeObject(method: String, resource: String, body: JSONObject) =
        JSONObject(request(method, resource, body.toString()))

    /**
     * A malformed id throws IllegalArgumentException, and the path uses the parsed UUID's
     * canonical text.
     */
    private fun climatePath(id: String) = "climate-schedules/${UUID.fromString(id)}"
}
