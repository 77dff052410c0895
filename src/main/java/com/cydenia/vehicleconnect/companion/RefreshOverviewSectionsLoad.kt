package com.cydenia.vehicleconnect.companion

internal suspend fun CompanionController.refreshOverviewSectionsLoad(session: CompanionDeviceSession) =
	loadSection(
		read = { api.presentation(session) },
		applySuccess = { value ->
			// Keep the home-screen widget label in sync with the vehicle's new name
			if (value.displayName != presentation.displayName) {
				WidgetUpdates.rename(app, value.displayName)
			}
			copy(presentation = value, loadState = SectionLoadState())
		},
		applyFailure = { error ->
			copy(loadState = SectionLoadState(message = error))
		},
	)
