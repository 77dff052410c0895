/*
 * Turns a JSON notice page into a NoticePage, maps a climate command result code to Portuguese
 * status text, and picks one open condition of the vehicle from cloud values. Malformed notice
 * entries are skipped instead of failing the page. The open-state check tries its conditions in a
 * fixed priority order and returns the first that has a timestamp.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import org.json.JSONObject

/**
 * matches() requires the whole cursor to fit: 1 to 120 letters, digits, underscores or hyphens,
 * otherwise it is dropped.
 */
val NOTICE_CURSOR = Regex("[A-Za-z0-9_-]{1,120}")

/**
 * Null or any unknown code falls to the no-confirmation text; controlError is consulted only when
 * a rejection has no text.
 */
fun climateNoticeResult(result: String?, text: String?, reasonCode: String?): String = when (result) {
    "executed" -> "Executado pelo carro"
    "rejected" -> "Recusado pelo carro · ${text ?: controlError(reasonCode)}"
    "not_executed" -> "Não executado"
    else -> "Sem confirmação"
}

fun JSONObject.toNoticePage(): NoticePage {
    // getJSONArray throws JSONException when items is missing or not an array, so a bad page fails
    // as a whole.
    val source = getJSONArray("items")
    val items = buildList {
        // Only the first 20 entries are read, so 25 entries with one bad among the first 20 give
        // 19 items.
        repeat(source.length().coerceAtMost(20)) { index ->
            val item = source.optJSONObject(index) ?: return@repeat
            val id = item.optionalCloudString("id") ?: return@repeat
            val occurred = item.optionalCloudInstant("occurredAt") ?: return@repeat
            val fromCloud = when (item.optString("source")) {
                "carlinko_cloud" -> true
                "jconnect" -> false
                else -> return@repeat
            }
            val category = NoticeCategory.entries
                .firstOrNull { it.key == item.optString("category") }
                ?: return@repeat
            add(VehicleNotice(id, category, fromCloud, item.optionalCloudString("title"), item.optionalCloudString("text"), occurred, item.optionalCloudString("result"), item.optionalCloudString("reasonCode")))
        }
    }
    return NoticePage(items, optionalCloudString("nextCursor")?.takeIf { NOTICE_CURSOR.matches(it) })
}

fun openVehicleState(values: List<CloudValue>): OpenVehicleState? {
    val fields = values.associateBy(CloudValue::field)

    fun field(name: String, vararg states: String): CloudValue? =
        fields[name]?.takeIf { (it.datum as? CloudDatum.Text)?.value in states }

    fun openDoor(name: String): CloudValue? =
        fields[name]?.takeIf { (it.datum as? CloudDatum.BooleanValue)?.value == true }

    // Untimed values rank as Instant.MIN, so maxByOrNull prefers any timed value.
    fun CloudValue.instant(): Instant = sampledAt ?: observedAt ?: Instant.MIN
    fun reading(action: OpenVehicleAction, value: CloudValue?): OpenVehicleState? =
        value?.let { OpenVehicleState(action, it.sampledAt ?: it.observedAt ?: return null) }

    // Priority: unlocked, then the latest open or vented window, sunroof, tailgate, then the
    // latest open door.
    return reading(OpenVehicleAction.LOCK, field("vehicle.locks.state", "unlocked"))
        ?: reading(OpenVehicleAction.WINDOWS, carPositions.mapNotNull { field("vehicle.windows.$it.state", "open", "vent") }.maxByOrNull(CloudValue::instant))
        ?: reading(OpenVehicleAction.SUNROOF, field("vehicle.sunroof.state", "open", "tilted"))
        ?: reading(OpenVehicleAction.TAILGATE, openDoor("vehicle.doors.tailgate.open"))
        ?: reading(OpenVehicleAction.DOOR, carPositions.mapNotNull { openDoor("vehicle.doors.$it.open") }.maxByOrNull(CloudValue::instant))
}
