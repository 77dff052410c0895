package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshActivityConnectivity(
    session: CompanionDeviceSession,
) {
    // Success replaces the whole event list rather than merging; failure keeps older events
    // alongside the error.
    loadSection(
        request = { api.connectivityEvents(session) },
        applySuccess = { state, connectivityEvents ->
            state.copy(
                connectivityEvents = connectivityEvents,
                connectivityEventsLoad = SectionLoadState(),
            )
        },
        applyFailure = { state, message ->
            state.copy(connectivityEventsLoad = SectionLoadState(error = message))
        },
    )
}
