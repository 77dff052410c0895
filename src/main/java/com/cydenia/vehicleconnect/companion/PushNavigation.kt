/*
 * Turns a push notification intent into a launch target: the type and category extras pick an
 * entry, and some entries map on to a detail screen.
 */
package com.cydenia.vehicleconnect.companion

import android.content.Intent

fun pushLaunch(intent: Intent?): CompanionLaunch? {
    // Intents with a data URI give null, as do extras matching no entry.
    if (intent == null || intent.data != null) return null
    return runCatching {
        val entry = pushEntry(
            intent.getStringExtra("type"),
            intent.getStringExtra("category")
        ) ?: return null
        CompanionLaunch(entry, vehicleId = intent.getStringExtra("vehicleId"))
    }.getOrNull()
}

fun pushEntry(type: String?, category: String?): CompanionEntry? {
    // If both values are present they must match, but either alone is enough: category "alarm"
    // with no type gives PUSH_ALERTS, while type "test" with category "alarm" gives null.
    if (category != null && type != null && type != category) return null
    return when (category ?: type ?: return null) {
        "door_open", "lights_on", "left_open",
        "unlocked", "low_battery_12v", "alarm", "other" -> CompanionEntry.PUSH_ALERTS
        "charging_started", "charging_stopped",
        "charging_finished" -> CompanionEntry.PUSH_CHARGING
        "climate_schedule" -> CompanionEntry.PUSH_CLIMATE_SCHEDULE
        "connection_paused" -> CompanionEntry.PUSH_CONNECTION
        "test" -> CompanionEntry.PUSH_TEST
        else -> null
    }
}

/**
 * Any other entry, alerts and connection included, returns null.
 */
fun CompanionEntry.pushProductDetail(): ProductDetail? = when (this) {
    CompanionEntry.PUSH_CHARGING -> ProductDetail.CHARGING
    CompanionEntry.PUSH_CLIMATE_SCHEDULE -> ProductDetail.CLIMATE_SCHEDULE
    CompanionEntry.PUSH_TEST -> ProductDetail.NOTICES
    else -> null
}
