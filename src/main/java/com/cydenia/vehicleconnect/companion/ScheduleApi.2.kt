package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.YearMonth
import java.util.UUID

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONArray
import org.json.JSONObject

internal class ScheduleApi(private val request: suspend (String, String, String) -> String) {
    suspend fun settings(): ChargingSettings = chargingSettings(readObject("charging/settings"))

    suspend fun limit(targetSoc: Int): ChargingWriteResult {
        require(targetSoc in chargeLimits)
        val body = confirmed(JSONObject().put("targetSoc", targetSoc))
        return writeResult(writeObject("PUT", "charging/limit", body))
    }

    suspend fun batterySchedule(schedule: BatterySchedule): ChargingWriteResult {
        require(schedule.valid)
        val body = confirmed(
            schedule.timing.toJson()
                .put("enabled", schedule.enabled)
                .put("durationMinutes", schedule.durationMinutes)
        )
        return writeResult(writeObject("PUT", "charging/schedule", body))
    }

    suspend fun summary(month: YearMonth): ChargingSummary = readObject(
        "charging/summary?month=$month"
    ).let {
        ChargingSummary(
            totalSessions = it.getInt("totalSessions"),
            estimatedEnergyKwh = it.number("estimatedEnergyKwh"),
            estimatedCostBrl = it.number("estimatedCostBrl")
        )
    }

    suspend fun sessions(cursor: String?): ChargingPage = readObject(
        "charging/sessions${cursorQuery(cursor)}"
    ).let { response ->
        ChargingPage(
            items = response.getJSONArray("items").objects().map(::chargingSession),
            nextCursor = response.cursor()
        )
    }

    suspend fun preferences(): ChargingPreferences =
        chargingPreferences(readObject("charging/preferences"))

    suspend fun savePreferences(value: ChargingPreferences): ChargingPreferences {
        val body = JSONObject()
            .put("usableCapacityKwh", value.capacityKwh ?: JSONObject.NULL)
            .put("tariffBrlPerKwh", value.tariffBrlPerKwh ?: JSONObject.NULL)
        return chargingPreferences(writeObject("PUT", "charging/preferences", body))
    }

    suspend fun climates(): List<ClimateSchedule> =
        JSONArray(request("GET", "climate-schedules", "")).objects().map(::climateSchedule)

    suspend fun saveClimate(
        original: ClimateSchedule?,
        draft: ClimateScheduleDraft,
        confirmed: Boolean
    ): ClimateSchedule {
        require(draft.isValid(confirmed, original?.draft))
        val body = confirmed(
            draft.timing.toJson()
                .put("active", draft.active)
                .put("temperatureC", draft.temperatureC ?: JSONObject.NULL)
        )
        // A schedule without an original is created with POST; otherwise its id is updated with
        // PUT.
        return if (original == null) {
            climateSchedule(writeObject("POST", "climate-schedules", body))
        } else {
            climateSchedule(writeObject("PUT", climatePath(original.id), body))
        }
    }

    suspend fun deleteClimate(id: String) {
        request("DELETE", climatePath(id), "")
    }

    suspend fun climateResults(
        schedules: List<ClimateSchedule>
    ): Map<String, ClimateNotice> {
        val found = mutableMapOf<String, ClimateNotice>()
        var cursor: String? = null
        val cursors = mutableSetOf<String?>()
        var retained = schedules
        // With no schedules, no request is made and the map stays empty.
        if (retained.isEmpty()) return found
        do {
            // Checking between pages lets cancellation stop the paging before the next request.
            currentCoroutineContext().ensureActive()
            // Each cursor may be requested only once, so a server that repeats a cursor makes this
            // throw instead of paging forever; the first request uses the null cursor.
            check(cursors.add(cursor))
            val response = readObject("notices${cursorQuery(cursor)}")
            val pageItems = response.getJSONArray("items").objects()
            val pageNotices = pageItems.mapNotNull(::climateNotice)
            // Schedules that already have a result leave the retained list, so a result from an
            // earlier page is never overwritten by a later one.
            retained.forEach { schedule ->
                lastClimateResult(schedule, pageNotices)?.let { found[schedule.id] = it }
            }
            // An empty page gives null here, which keeps every schedule still lacking a result.
            val oldestInPage = pageItems.minOfOrNull {
                Instant.parse(it.getString("occurredAt"))
            }
            // Older pages can only matter for schedules without a result that already existed
            // when the oldest notice of this page occurred.
            retained = retained.filter {
                it.id !in found && (oldestInPage == null || oldestInPage >= it.createdAt)
            }
            cursor = response.cursor()
        } while (cursor != null && retained.isNotEmpty())
        return found
    }

    private suspend fun readObject(resource: String) = JSONObject(request("GET", resource, ""))

    private suspend fun writeObject(method: String, resource: String, body: JSONObject) =
        JSONObject(request(method, resource, body.toString()))

    /**
     * A malformed id throws IllegalArgumentException before any request, and the path uses the
     * parsed UUID's canonical text.
     */
    private fun climatePath(id: String) = "climate-schedules/${UUID.fromString(id)}"
}
