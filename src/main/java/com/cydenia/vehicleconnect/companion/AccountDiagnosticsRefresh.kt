package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshAccountDiagnostics(
    session: CompanionDeviceSession,
) {
    // Success replaces diagnostics and clears any earlier error; failure keeps the previous
    // diagnostics.
    loadSection(
        request = { api.diagnostics(session) },
        applySuccess = { state, diagnostics ->
            state.copy(
                diagnostics = diagnostics,
                diagnosticsLoad = SectionLoadState(),
            )
        },
        applyFailure = { state, message ->
            state.copy(diagnosticsLoad = SectionLoadState(error = message))
        },
    )
}
