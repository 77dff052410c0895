/*
 * Reloads overview status items into fields through loadSection. On failure it records the message
 * in stateStatus and leaves the earlier fields untouched.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshOverviewStatus(
    session: CompanionDeviceSession,
) {
    loadSection(
        request = { api.state(session) },
        success = { state, statusItems ->
            state.copy(
                fields = statusItems,
                stateStatus = SectionLoadState(),
            )
        },
        failure = { state, message ->
            state.copy(stateStatus = SectionLoadState(error = message))
        },
    )
}
