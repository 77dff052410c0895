/*
 * Reloads diagnostics for the session through loadSection, storing the result on success and
 * otherwise recording the error message while leaving earlier diagnostics in place.
 */
package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshAccountDiagnostics(
    session: CompanionDeviceSession,
) {
    loadSection(
        request = { api.diagnostics(session) },
        success = { state, diagnostics ->
            state.copy(
                diagnostics = diagnostics,
                diagnosticsStatus = SectionLoadState(),
            )
        },
        failure = { state, message ->
            state.copy(diagnosticsStatus = SectionLoadState(error = message))
        },
    )
}
