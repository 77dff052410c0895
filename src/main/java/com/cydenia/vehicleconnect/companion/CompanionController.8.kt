package com.cydenia.vehicleconnect.companion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 8 of 11 of the CompanionController class. It holds the profile actions and the agent ping
// loop, which change the vehicle state around calls made on the companion device session.
// Members used here but declared in other parts:
// fun getState(): CompanionUiModel
// suspend fun <T> loadSection(request: () -> T, success: (VehicleState, T) -> VehicleState, failure: (VehicleState, String) -> VehicleState)
// fun updateVehicleState(transform: (VehicleState) -> VehicleState)
// fun presentationIsCurrent(epoch: Long, accountId: String, vehicleId: String): Boolean
// fun friendlyMessage(error: Throwable): String
class CompanionController(
    private val scope: CoroutineScope,
    internal val api: CompanionApi,
) {
    private var cloudControlRequestId: String? = null
    private var commandPollJob: Job? = null
    internal var deviceSession: CompanionDeviceSession? = null

    companion object

    fun createProfile(name: String) {
        // The session is captured now, so an in-flight request keeps using it even if
        // deviceSession changes later.
        val session = deviceSession ?: return
        // Blank names are ignored, and the trimmed name is what is sent.
        if (name.trim().isEmpty()) return
        scope.launch {
            updateVehicleState { it.copy(profilesStatus = SectionLoadState(loading = true)) }
            loadSection({ api.createProfile(session, name.trim()) }, { current, profiles ->
                current.copy(
                    profiles = profiles.profiles,
                    activeProfileId = profiles.activeProfileId,
                    profilesStatus = SectionLoadState(),
                )
            }) { current, message ->
                current.copy(profilesStatus = SectionLoadState(errorMessage = message))
            }
        }
    }

    fun loadProfiles() = changeProfiles { session -> api.profiles(session) }
    fun activateProfile(profileId: String) {
        val session = deviceSession ?: return
        scope.launch {
            updateVehicleState { it.copy(profilesStatus = SectionLoadState(loading = true)) }
            loadSection({ api.activateProfile(session, profileId) }, { current, profiles ->
                current.copy(
                    profiles = profiles.profiles,
                    activeProfileId = profiles.activeProfileId,
                    profilesStatus = SectionLoadState(),
                )
            }) { current, message ->
                current.copy(profilesStatus = SectionLoadState(errorMessage = message))
            }
        }
    }
    fun updateProfile(profile: RemoteDriverProfile) = changeProfiles { session -> api.updateProfile(session, profile) }
    fun deleteProfile(profileId: String) = changeProfiles { session -> api.deleteProfile(session, profileId) }

    fun sendAgentPing() {
        // Unlike the profile actions, a missing session shows an error here instead of silently
        // doing nothing.
        val session = deviceSession ?: run {
            updateVehicleState {
                it.copy(
                    agentPingStatus = SectionLoadState(
                        errorMessage = "A conexão com o veículo ainda não está pronta.",
                    ),
                )
            }
            return
        }
        // A new ping is refused while a create request is loading or the last ping still runs, so
        // taps cannot stack up requests.
        if (getState().vehicleState.agentPingStatus.loading) {
            return
        }
        if (getState().vehicleState.agentPing?.isRunning == true) {
            return
        }
        // Cancelling the previous poll job before launching keeps at most one ping loop writing
        // agentPing at a time.
        commandPollJob?.cancel()
        commandPollJob = scope.launch {
            updateVehicleState {
                it.copy(agentPingStatus = SectionLoadState(loading = true))
            }
            val created = runCatching { withContext(Dispatchers.IO) {
                api.createAgentPing(session)
            } }.onFailure { error ->
                updateVehicleState {
                    it.copy(agentPingStatus = SectionLoadState(
                        errorMessage = friendlyMessage(error),
                    ))
                }
                // Any failure records a readable message and ends this coroutine, so polling stops
                // after one failed call.
                return@launch
            }.getOrThrow()
            // Loading stays true after creation because polling follows.
            updateVehicleState {
                it.copy(
                    agentPing = created,
                    agentPingStatus = SectionLoadState(loading = true),
                )
            }
            var current = created
            // Polls every 1.5 s until the coroutine is cancelled or the server reports the ping no
            // longer running.
            while (isActive && current.isRunning) {
                delay(1_500L)
                val refreshed = runCatching {
                    withContext(Dispatchers.IO) {
                        api.agentPing(session, current.requestId)
                    }
                }.onFailure { error ->
                    updateVehicleState {
                        it.copy(agentPingStatus = SectionLoadState(
                            errorMessage = friendlyMessage(error),
                        ))
                    }
                    return@launch
                }.getOrThrow()
                // Advancing current makes the loop condition and the next lookup use the latest
                // reply.
                current = refreshed
                updateVehicleState {
                    it.copy(
                        agentPing = refreshed,
                        agentPingStatus = SectionLoadState(loading = refreshed.isRunning),
                    )
                }
            }
        }
    }

    /**
     * On success, the server's list replaces both profiles and activeProfileId, and on failure
     * only the status changes.
     */
    private fun changeProfiles(request: (CompanionDeviceSession) -> RemoteDriverProfileList) {
        val session = deviceSession ?: return
        scope.launch {
            updateVehicleState { it.copy(profilesStatus = SectionLoadState(loading = true)) }
            loadSection({ request(session) }, { current, profiles ->
                current.copy(profiles = profiles.profiles, activeProfileId = profiles.activeProfileId, profilesStatus = SectionLoadState())
            }) { current, message -> current.copy(profilesStatus = SectionLoadState(errorMessage = message)) }
        }
    }

}
