package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.confirmed() = put("confirmed", true)

internal fun JSONArray.objects() = List(length()) { getJSONObject(it) }

/**
 * A missing, null or empty nextCursor all mean there is no further page.
 */
internal fun JSONObject.cursor() = optionalString("nextCursor").orEmpty().ifEmpty { null }

/**
 * isNull is true for both an absent key and JSON null, so each gives null.
 */
private fun JSONObject.optionalString(name: String) = if (isNull(name)) null else getString(name)

internal fun JSONObject.number(name: String) = if (isNull(name)) null else getDouble(name)

private fun JSONObject.instant(name: String) = optionalString(name)?.let(Instant::parse)

internal fun cursorQuery(cursor: String?) = cursor?.also {
    // A cursor must be 1 to 120 letters, digits, '_' or '-', or require throws; a null cursor adds
    // no query.
    require(Regex("[A-Za-z0-9_-]{1,120}").matches(it))
}?.let { "?cursor=$it" }.orEmpty()

internal fun ScheduleTime.toJson() = JSONObject()
    .put("hour", time.hour)
    .put("minute", time.minute)
    .put("weekdays", JSONArray(weekdays.sorted()))

private fun JSONObject.timing() = ScheduleTime(
    LocalTime.of(getInt("hour"), getInt("minute")),
    getJSONArray("weekdays").let { days -> List(days.length(), days::getInt).toSet() }
)

internal fun JSONObject.chargingSettings() = ChargingSettings(
    targetSoc = if (isNull("targetSoc")) null else getInt("targetSoc"),
    batterySchedule = optJSONObject("batterySchedule")?.let {
        BatterySchedule(it.getBoolean("enabled"), it.timing(), it.getInt("durationMinutes"))
    }
)

/**
 * Any readback text other than "matched" or "different" becomes UNAVAILABLE rather than failing.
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

internal fun JSONObject.chargingSession() = ChargingSession(
    startedAt = Instant.parse(getString("startedAt")),
    endedAt = instant("endedAt"),
    durationSeconds = if (isNull("durationSeconds")) null else getLong("durationSeconds"),
    initialSoc = number("initialSoc"),
    finalSoc = number("finalSoc"),
    estimatedEnergyKwh = number("estimatedEnergyKwh"),
    estimatedCostBrl = number("estimatedCostBrl"),
    interrupted = if (isNull("interrupted")) null else getBoolean("interrupted"),
    estimated = getBoolean("estimated")
)

internal fun JSONObject.climateSchedule() = ClimateSchedule(
    id = getString("id"),
    draft = ClimateScheduleDraft(timing(), number("temperatureC"), getBoolean("active")),
    createdAt = Instant.parse(getString("createdAt")),
    nextRunAt = instant("nextRunAt"),
    warning = getString("warning")
)

/**
 * Returns null for other categories or an unknown result; the result name matches ignoring case.
 */
internal fun JSONObject.climateNotice(): ClimateNotice? {
    if (optString("category") != "climate_schedule") return null
    val result = ClimateResult.entries.find { it.name.equals(optString("result"), ignoreCase = true) } ?: return null
    return ClimateNotice(Instant.parse(getString("occurredAt")), result, getString("text"))
}
