package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshOverviewPresentation(session: CompanionDeviceSession) =
	loadSection(
		request = { api.presentation(session) },
		success = { state, value ->
			// Keep the home-screen widget label in sync with the vehicle's new name
			if (value.displayName != state.presentation.displayName) {
				WidgetUpdates.rename(app, value.displayName)
			}
			state.copy(presentation = value, presentationStatus = SectionLoadState())
		},
		failure = { state, error ->
			state.copy(presentationStatus = SectionLoadState(error = error))
		},
	)
