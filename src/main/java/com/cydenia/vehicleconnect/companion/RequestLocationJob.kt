/*
 * Optionally changes location consent, then fetches the vehicle location, and writes each outcome
 * into controller state only while epoch still equals presentationEpoch and the scope is active.
 * Confirmed consent is published at once, and a confirmed false skips the fetch.
 */
package com.cydenia.vehicleconnect.companion

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CompanionController.requestLocationJob(scope: CoroutineScope, epoch:Long, enabled: Boolean?, session: CompanionDeviceSession) {
		var confirmedConsent: Boolean? = null
		// Failures from both calls are caught here and handled below; a return inside this block
		// leaves the whole function.
		val result = runCatching {
			if (enabled != null) {
				val confirmed = withContext(Dispatchers.IO) {
					requestLocationConsent(enabled, session)
				}
				confirmedConsent = confirmed
				// Publish the confirmed consent at once, so it shows even if the following fetch
				// fails, unless a newer presentation superseded this request meanwhile.
				if (epoch != presentationEpoch || !scope.isActive) return
				setState(state.copy(location = VehicleLocation(enabled = confirmed)))
			}
			
			
			// A server-confirmed false skips the fetch, even when enabling was requested.
			if (confirmedConsent == false) {
				VehicleLocation(enabled = false)
			} else {
				withContext(Dispatchers.IO) {
					requestLocationFetch(session)
				}
			}
		}
			// Drop the outcome when a newer presentation superseded this request
			if (epoch != presentationEpoch || !scope.isActive) return
				locationChanging = false
			result.onSuccess { location ->
				setState(state.copy(location = location, locationStatus = SectionLoadState()))
			}.onFailure { error ->
				if (error is CancellationException) throw error
				// When clearRevokedPresentation reports true, no error state is set.
				if (clearRevokedPresentation(error)) return
				// A failed disable clears the location; otherwise the last known location stays.
				setState(state.copy(
					location = if (enabled == false) null else state.location,
					locationStatus = SectionLoadState(
						error = when {
							enabled == null -> "Não foi possível consultar a localização."
							// confirmedConsent is still null only when the consent call itself
							// failed.
							confirmedConsent == null -> "Não foi possível confirmar a alteração da localização."
							else -> "Não foi possível consultar a localização."
						},
					),
				))
			}
		}
