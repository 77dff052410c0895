package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshOverviewStatus(
    session: CompanionDeviceSession,
) {
    // The status list is replaced on success; on failure the previous items remain with the error.
    loadSection(
        request = { api.state(session) },
        applySuccess = { state, statusItems ->
            state.copy(
                statusItems = statusItems,
                statusLoad = SectionLoadState(),
            )
        },
        applyFailure = { state, message ->
            state.copy(statusLoad = SectionLoadState(error = message))
        },
    )
}
