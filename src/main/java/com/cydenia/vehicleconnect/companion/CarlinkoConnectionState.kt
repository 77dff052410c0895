/*
 * Holds one immutable snapshot of a cloud vehicle link, covering status, region, vehicle choices
 * and selection, poll timestamps, fetched values, errors, controls and the location flag.
 */
package com.cydenia.vehicleconnect.companion

/**
 * The defaults describe a disabled, disconnected state with no vehicles, values or error, and
 * every nullable field starts as null.
 */
data class CarlinkoConnectionState(
    val enabled: Boolean = false,
    val status: String = "disconnected",
    val region: String = "sam",
    val choices: List<CloudVehicleChoice> = emptyList(),
    val selected: String? = null,
    val expiresAt: String? = null,
    val lastPollAt: String? = null,
    val online: Boolean? = null,
    val values: List<CloudValue> = emptyList(),
    val error: String? = null,
    val syncMode: String = "pilot",
    val lastAttemptAt: String? = null,
    val nextPollAt: String? = null,
    val errorCode: String? = null,
    val controls: CloudControlState = CloudControlState(),
    val locationEnabled: Boolean = false,
)
