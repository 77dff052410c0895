/*
 * Holds an immutable snapshot of what the companion knows about a vehicle: presence, last sync
 * time, remote data sections, and one SectionLoadState per section so each loads or fails on its
 * own. Defaults describe an unpaired vehicle with nothing loaded. Two methods turn presence and
 * sync time into Portuguese display text, with a shared UTC formatter.
 */
package com.cydenia.vehicleconnect.companion

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class VehicleState(
    val presence: Presence = Presence.NOT_PAIRED,
    val presenceStatus: SectionLoadState = SectionLoadState(),
    val lastSyncEpochMillis: Long? = null,
    val capabilities: List<RemoteCapability> = emptyList(),
    val fields: List<RemoteStateField> = emptyList(),
    val history: List<RemoteHistoryItem> = emptyList(),
    val historyNextCursor: String? = null,
    val connectivityEvents: List<RemoteConnectivityEvent> = emptyList(),
    val diagnostics: RemoteDiagnostics? = null,
    val devices: List<RemoteVehicleDevice> = emptyList(),
    val profiles: List<RemoteDriverProfile> = emptyList(),
    val activeProfileId: String? = null,
    val agentPing: RemoteAgentPing? = null,
    val capabilitiesStatus: SectionLoadState = SectionLoadState(),
    val stateStatus: SectionLoadState = SectionLoadState(),
    val historyStatus: SectionLoadState = SectionLoadState(),
    val eventsStatus: SectionLoadState = SectionLoadState(),
    val diagnosticsStatus: SectionLoadState = SectionLoadState(),
    val devicesStatus: SectionLoadState = SectionLoadState(),
    val profilesStatus: SectionLoadState = SectionLoadState(),
    val agentPingStatus: SectionLoadState = SectionLoadState(),
    val presentation: RemoteVehiclePresentation = RemoteVehiclePresentation.DEFAULT,
    val presentationStatus: SectionLoadState = SectionLoadState()
) {
    fun presenceLabel(): String {
        // The when has no else branch, so adding a Presence value stops compilation until it gets
        // a label here.
        return when (presence) {
            Presence.NOT_PAIRED -> "Nenhum veículo pareado"
            Presence.ONLINE -> "Online"
            Presence.OFFLINE -> "Offline"
        }
    }

    fun freshnessLabel(): String {
        // A null timestamp yields the no-known-state text; 0 yields "01/01/1970 00:00:00 UTC".
        return lastSyncEpochMillis?.let { timestamp ->
            "Último estado conhecido: ${TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(timestamp))}"
        } ?: "Sem estado conhecido"
    }

    private companion object {
        /**
         * The zone is required because an Instant carries none, and formatting these date fields
         * would otherwise throw.
         */
        val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm:ss 'UTC'")
            .withZone(ZoneOffset.UTC)
    }
}
