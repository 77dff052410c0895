/*
 * Reloads connectivity events for the session through loadSection, storing the events on success
 * and otherwise recording the error message while leaving earlier events in place.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshActivityConnectivity(
    session: CompanionDeviceSession,
) {
    loadSection(
        request = { api.connectivityEvents(session) },
        success = { state, connectivityEvents ->
            state.copy(
                connectivityEvents = connectivityEvents,
                eventsStatus = SectionLoadState(),
            )
        },
        failure = { state, message ->
            state.copy(eventsStatus = SectionLoadState(error = message))
        },
    )
}
