package com.cydenia.vehicleconnect.companion

import java.time.Instant

/**
 * Estado imutável analisado pela UI.
 */
data class CompanionUiModel(
    val account: AccountSession? = null,
    val pairingState: CompanionPairingUiState = CompanionPairingUiState(CompanionPairingPhase.BACKEND_CHECKING),
    val vehicleState: VehicleState = VehicleState(),
    val invitation: PairingInvitation? = null,
    val identityFingerprint: String = "preparando…",
    val busy: Boolean = false,
    val error: String? = null,
    val backendOnline: Boolean = false,
    val accessState: String = "FREE",
    val trialEndsAt: Instant? = null,
    val carlinko: CarlinkoConnectionState? = null,
    val carlinkoBusy: Boolean = false,
    val carlinkoError: String? = null,
    val cloudControlBusy: Boolean = false,
    val cloudControlError: String? = null,
    val cloudControlTimedOut: String? = null,
    val cloudCommandHistory: List<CloudControlReceipt> = emptyList(),
    val location: VehicleLocation? = null,
    val locationStatus: SectionLoadState = SectionLoadState(),
    val notices: NoticePage = NoticePage(),
    val noticesStatus: SectionLoadState = SectionLoadState(),
    val pairedVehicleId: String? = null,
    val commandHistory: CommandHistoryPage = CommandHistoryPage(),
    val commandHistoryStatus: SectionLoadState = SectionLoadState(),
    val pushSettings: PushSettingsState = PushSettingsState(),
    val scheduleContext: Long = 0L,
)
